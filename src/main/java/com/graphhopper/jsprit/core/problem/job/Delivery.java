/*
 * Builds delivery jobs on top of the Service builder. It rejects negative in-vehicle time limits
 * and requires a location, then sets the type and builds capacity and skills before constructing
 * the job.
 */
package com.graphhopper.jsprit.core.problem.job;

public class Delivery extends Service {

    public static class Builder extends Service.Builder<Delivery> {

        public static Builder newInstance(String id) {
            return new Builder(id);
        }

        Builder(String id) {
            super(id);
        }

        @Override
        public Builder setMaxTimeInVehicle(double maxTimeInVehicle) {
            // Zero passes; only values below zero throw.
            if (maxTimeInVehicle < 0.) {
                throw new IllegalArgumentException("maxTimeInVehicle should be positive");
            }
            this.maxTimeInVehicle = maxTimeInVehicle;
            return this;
        }

        @Override
        public Delivery build() {
            if (location == null) throw new IllegalArgumentException("location is missing");
            // Type, capacity and skills are set only after the location check passes, so a build
            // that throws leaves them unset.
            setType("delivery");
            capacity = capacityBuilder.build();
            skills = skillBuilder.build();
            return new Delivery(this);
        }

    }

    Delivery(Builder builder) {
        super(builder);
    }
}
