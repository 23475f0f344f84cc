package com.graphhopper.jsprit.core.problem.job;

import com.graphhopper.jsprit.core.problem.Capacity;
import com.graphhopper.jsprit.core.problem.HasId;
import com.graphhopper.jsprit.core.problem.HasIndex;
import com.graphhopper.jsprit.core.problem.Skills;

public interface Job extends HasId, HasIndex {

	public abstract String getId();
	
	/**
     * Gets the size of the job.
     *
     * @return size
     */
    public abstract Capacity getSize();
    
    /**
     * Skills a vehicle must have to serve this job.
     */
    public abstract Skills getRequiredSkills();

    /**
     * Return a displayable name for this job.
     */
    public String getName();

    /**
     * Gets the priority of the job.
     *
     * @return priority
     */
    public int getPriority();

    /**
     * Limit on how long the job may stay in the vehicle.
     */
    public double getMaxTimeInVehicle();
}
