/*
 * Holds a set of skill names that are trimmed and lower-cased on the way in. A Builder collects
 * the names, and build() copies them into the Skills instance. Lookups apply the same
 * normalization, so " Drill " and "drill" count as the same skill.
 */
package com.graphhopper.jsprit.core.problem;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Set of skill names, stored trimmed and in lower case.
 */
public class Skills {

    public static class Builder {

        public static Builder newInstance() {
            return new Builder();
        }

        private Set<String> skills = new HashSet<String>();

        /**
         * Normalizes before adding, so names that differ only in case or surrounding whitespace
         * collapse into one entry. A null skill fails on trim().
         */
        public Builder addSkill(String skill) {
            skills.add(skill.trim().toLowerCase());
            return this;
        }

        public Builder addAllSkills(Collection<String> skills) {
            for (String skill : skills) addSkill(skill);
            return this;
        }

        public Skills build() {
            return new Skills(this);
        }

    }

    private Set<String> skills = new HashSet<String>();

    private Skills(Builder builder) {
        // Copies the builder's names, so adding to the builder after build() does not change this
        // instance.
        skills.addAll(builder.skills);
    }

    public Set<String> values() {
        return Collections.unmodifiableSet(skills);
    }

    /**
     * Joins the names with ", " inside brackets, in the set's iteration order. A set holding a and
     * b gives "[a, b]" or "[b, a]", and an empty set gives "[]".
     */
    public String toString() {
        String s = "[";
        boolean first = true;
        for (String skill : values()) {
            if (first) {
                s += skill;
                first = false;
            } else {
                s += ", " + skill;
            }
        }
        s += "]";
        return s;
    }

    /**
     * Applies the same trim and lower-case as addSkill, so containsSkill(" Drill") is true after
     * addSkill("drill").
     */
    public boolean containsSkill(String skill) {
        return skills.contains(skill.trim().toLowerCase());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Skills other = (Skills) o;

        // Two Skills are equal when their normalized sets hold the same names, whatever order the
        // names were added in.
        if (skills != null ? !skills.equals(other.skills) : other.skills != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return skills != null ? skills.hashCode() : 0;
    }
}
