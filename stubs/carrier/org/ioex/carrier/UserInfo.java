// Stand-in for the carrier SDK (org.ioex.carrier): a node's own profile (self info).
package org.ioex.carrier;

/**
 * Holds a node's own profile in four package-visible fields; copy builds a new UserInfo with the
 * same values, and both setters store an empty string for null.
 */
public class UserInfo {
    String userId;
    String name;
    String description;
    String region;

    UserInfo(String userId, String name, String description, String region) {
        this.userId = userId;
        this.name = name;
        this.description = description;
        this.region = region;
    }

    UserInfo copy() {
        return new UserInfo(userId, name, description, region);
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getRegion() {
        return region;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    @Override
    public String toString() {
        return "UserInfo[userId=" + userId + ", name=" + name + ", description=" + description
                + ", region=" + region + "]";
    }
}
