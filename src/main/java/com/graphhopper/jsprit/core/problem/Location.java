package com.graphhopper.jsprit.core.problem;

import com.graphhopper.jsprit.core.util.Coordinate;

/**
 * A place, known by id, index and/or coordinate. Same members as jsprit's Location, plus
 * setUserData, with which ShanghaiRoutePlanner attaches waiting and loading durations.
 */
public final class Location implements HasIndex, HasId {

    public static final int NO_INDEX = -1;

    /**
     * Collects the parts of a Location. At least one of id, coordinate or index must be set.
     */
    public static class Builder {

        private String id;

        private int index = Location.NO_INDEX;

        private Coordinate coordinate;

        private String name = "";

        private Object userData;

        public static Builder newInstance() {
            return new Builder();
        }

        public Builder setUserData(Object userData) {
            this.userData = userData;
            return this;
        }

        public Builder setIndex(int index) {
            if (index < 0) throw new IllegalArgumentException("index must be >= 0");
            this.index = index;
            return this;
        }

        public Builder setCoordinate(Coordinate coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Location build() {
            if (id == null && coordinate == null && index == NO_INDEX) {
                throw new IllegalArgumentException("either id or coordinate or index must be set");
            }
            // Without an id, the coordinate names the location, else its index.
            if (id == null) {
                id = coordinate != null ? coordinate.toString() : String.valueOf(index);
            }
            return new Location(this);
        }

    }

    public static Location newInstance(double x, double y) {
        return Builder.newInstance().setCoordinate(Coordinate.newInstance(x, y)).build();
    }

    public static Location newInstance(String id) {
        return Builder.newInstance().setId(id).build();
    }

    public static Location newInstance(int index) {
        return Builder.newInstance().setIndex(index).build();
    }

    private final int index;

    private final Coordinate coordinate;

    private final String id;

    private final String name;

    private Object userData;

    private Location(Builder builder) {
        this.index = builder.index;
        this.coordinate = builder.coordinate;
        this.id = builder.id;
        this.name = builder.name;
        this.userData = builder.userData;
    }

    public Object getUserData() {
        return userData;
    }

    /**
     * The user data takes no part in equality, so a location keeps its place in maps and sets.
     */
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public String getName() {
        return name;
    }

    /**
     * Equal when index, coordinate and id are; name and user data are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Location)) return false;
        Location other = (Location) o;
        return index == other.index
            && (coordinate != null ? coordinate.equals(other.coordinate) : other.coordinate == null)
            && (id != null ? id.equals(other.id) : other.id == null);
    }

    @Override
    public int hashCode() {
        int result = index;
        result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "[id=" + id + "][index=" + index + "][coordinate=" + coordinate + "]";
    }
}
