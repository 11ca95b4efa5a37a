/*
 * Mutable record of one player in the invite tree: identity, name, platform, the UUIDs on each
 * side of its invite edges, an invite-limit override, and an invite day with a used count. The
 * three-argument constructor gives a node with empty sets. The no-argument constructor leaves
 * every field null until the setters or normalize fill them.
 */
package net.rensara.treevite.data;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Node {
    private UUID id;
    private String displayName;
    private Platform platform;
    private Set<UUID> inviters;
    private Set<UUID> invitees;
    private Integer maxInvitesOverride;
    private LocalDate inviteDay;
    private int invitesUsed;

    public Node() {
    }

    public Node(UUID id, String displayName, Platform platform) {
        this.id = id;
        this.displayName = displayName;
        this.platform = platform;
        this.inviters = new HashSet<>();
        this.invitees = new HashSet<>();
    }

    /**
     * Replaces only nulls, so existing sets and platform are kept; call it after building a node
     * through the no-argument constructor.
     */
    public void normalize() {
        if (platform == null) {
            platform = Platform.UNKNOWN;
        }
        if (inviters == null) {
            inviters = new HashSet<>();
        }
        if (invitees == null) {
            invitees = new HashSet<>();
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    /**
     * Returns the stored set itself, so changes to it change this node.
     */
    public Set<UUID> getInviters() {
        return inviters;
    }

    public Set<UUID> getInvitees() {
        return invitees;
    }

    public Integer getMaxInvitesOverride() {
        return maxInvitesOverride;
    }

    public void setMaxInvitesOverride(Integer maxInvitesOverride) {
        this.maxInvitesOverride = maxInvitesOverride;
    }

    public LocalDate getInviteDay() {
        return inviteDay;
    }

    public void setInviteDay(LocalDate inviteDay) {
        this.inviteDay = inviteDay;
    }

    public int getInvitesUsed() {
        return invitesUsed;
    }

    public void setInvitesUsed(int invitesUsed) {
        this.invitesUsed = invitesUsed;
    }
}
