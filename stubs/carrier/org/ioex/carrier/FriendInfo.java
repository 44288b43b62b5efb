// Stand-in for the carrier SDK (org.ioex.carrier): a friend as one node sees it.
package org.ioex.carrier;

public class FriendInfo {
    private final String userId;
    private final String name;
    private final String region;

    FriendInfo(String userId, String name, String region) {
        this.userId = userId;
        this.name = name;
        this.region = region;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public String toString() {
        return "FriendInfo[userId=" + userId + ", name=" + name + ", region=" + region + "]";
    }
}
