/*
 * Keeps the invite graph in memory: nodes keyed by UUID, each holding the ids it invited and the
 * ids that invited it, with the two edge methods recording each edge on both ends. A player counts
 * as whitelisted only while a chain of invite edges leads to them from the single root node;
 * reachability is recomputed by a breadth-first walk on each query, so removing one edge can drop
 * a whole subtree with no further bookkeeping. tryConsumeInvite enforces a per-node daily quota
 * whose day turns over at 02:00 in the given zone.
 */
package net.rensara.treevite.data;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class InviteTree {
  /**
   * Fixed id of the root node; the root is always whitelisted and has no daily limit.
   */
  public static final UUID ROOT_ID = new UUID(0L, 0L);

  private final Map<UUID, Node> nodes = new HashMap<>();
  /**
   * Daily quota for nodes without an override; the setter clamps negatives to 0.
   */
  private int globalMaxInvites = 4;

  public InviteTree() {
    ensureRoot();
  }

  public int getGlobalMaxInvites() {
    return globalMaxInvites;
  }

  public void setGlobalMaxInvites(int globalMaxInvites) {
    this.globalMaxInvites = Math.max(0, globalMaxInvites);
  }

  /**
   * A live view of the map's values, not a copy.
   */
  public Collection<Node> getNodes() {
    return nodes.values();
  }

  public Node getNode(UUID id) {
    return nodes.get(id);
  }

  public boolean hasNode(UUID id) {
    return nodes.containsKey(id);
  }

  /**
   * An existing node is never overwritten: a name is only filled in when it has none, and a
   * platform only when it is UNKNOWN.
   */
  public Node getOrCreateNode(UUID id, String displayName, Platform platform) {
    Node node = nodes.get(id);
    if (node == null) {
      node = new Node(id, displayName, platform == null ? Platform.UNKNOWN : platform);
      node.normalize();
      nodes.put(id, node);
      return node;
    }
    node.normalize();
    if (node.getDisplayName() == null && displayName != null && !displayName.isBlank()) {
      node.setDisplayName(displayName);
    }
    if (node.getPlatform() == Platform.UNKNOWN && platform != null && platform != Platform.UNKNOWN) {
      node.setPlatform(platform);
    }
    return node;
  }

  public boolean isWhitelisted(UUID id) {
    if (isRoot(id)) {
      return true;
    }
    if (!nodes.containsKey(id)) {
      return false;
    }
    // Runs a full breadth-first walk each call, so cost grows with the whole graph.
    return computeReachable().contains(id);
  }

  public boolean hasInviteEdge(UUID inviterId, UUID inviteeId) {
    Node inviter = nodes.get(inviterId);
    if (inviter == null) {
      return false;
    }
    return inviter.getInvitees().contains(inviteeId);
  }

  /**
   * Both nodes must already exist. The reverse link is only added when the forward one is new, so
   * a repeated invite returns false. Quota, self-invites and cycles are not checked here.
   */
  public boolean addInviteEdge(UUID inviterId, UUID inviteeId) {
    Node inviter = nodes.get(inviterId);
    Node invitee = nodes.get(inviteeId);
    if (inviter == null || invitee == null) {
      return false;
    }
    boolean added = inviter.getInvitees().add(inviteeId);
    if (added) {
      invitee.getInviters().add(inviterId);
    }
    return added;
  }

  public boolean removeInviteEdge(UUID inviterId, UUID inviteeId) {
    Node inviter = nodes.get(inviterId);
    Node invitee = nodes.get(inviteeId);
    if (inviter == null || invitee == null) {
      return false;
    }
    // No node is deleted; anything left without a path from the root fails isWhitelisted and shows
    // up in findUnreachable.
    boolean removed = inviter.getInvitees().remove(inviteeId);
    if (removed) {
      invitee.getInviters().remove(inviterId);
    }
    return removed;
  }

  public Set<UUID> findUnreachable() {
    Set<UUID> reachable = computeReachable();
    Set<UUID> unreachable = new HashSet<>();
    for (UUID id : nodes.keySet()) {
      // The root is excluded; nodes that exist but were never invited are included.
      if (isRoot(id)) {
        continue;
      }
      if (!reachable.contains(id)) {
        unreachable.add(id);
      }
    }
    return unreachable;
  }

  /**
   * Case-insensitive exact match; several nodes can share a name, so every match is returned.
   */
  public List<Node> findByDisplayName(String name) {
    if (name == null) {
      return List.of();
    }
    String target = name.toLowerCase(Locale.ROOT);
    List<Node> results = new ArrayList<>();
    for (Node node : nodes.values()) {
      String display = node.getDisplayName();
      if (display == null) {
        continue;
      }
      if (display.toLowerCase(Locale.ROOT).equals(target)) {
        results.add(node);
      }
    }
    return results;
  }

  /**
   * The day rollover is applied before the limit check, and the counter only grows on success.
   * Example with limit 4: used 3 today is allowed and becomes 4; the next call is denied at 4/4;
   * the first call after 02:00 resets to 0 and is allowed at 1/4. The root is allowed without
   * counting; an unknown id is denied at 0/0.
   */
  public InviteLimitResult tryConsumeInvite(UUID inviterId, Instant now, ZoneId zone) {
    ZonedDateTime nextReset = nextResetTime(now, zone);
    if (isRoot(inviterId)) {
      return InviteLimitResult.allowed(Integer.MAX_VALUE, 0, nextReset);
    }
    Node node = nodes.get(inviterId);
    if (node == null) {
      return InviteLimitResult.denied(0, 0, nextReset);
    }

    LocalDate day = currentInviteDay(now, zone);
    if (node.getInviteDay() == null || !node.getInviteDay().equals(day)) {
      node.setInviteDay(day);
      node.setInvitesUsed(0);
    }

    int limit = getEffectiveMaxInvites(node);
    // A limit of 0 denies every invite, though the count is still reset for a new day.
    if (limit <= 0) {
      return InviteLimitResult.denied(limit, node.getInvitesUsed(), nextReset);
    }
    if (node.getInvitesUsed() >= limit) {
      return InviteLimitResult.denied(limit, node.getInvitesUsed(), nextReset);
    }

    node.setInvitesUsed(node.getInvitesUsed() + 1);
    return InviteLimitResult.allowed(limit, node.getInvitesUsed(), nextReset);
  }

  public int getEffectiveMaxInvites(Node node) {
    if (node == null) {
      return 0;
    }
    if (isRoot(node.getId())) {
      return Integer.MAX_VALUE;
    }
    // An override wins even when below the global value; negatives count as 0.
    Integer override = node.getMaxInvitesOverride();
    if (override != null) {
      return Math.max(0, override);
    }
    return globalMaxInvites;
  }

  /**
   * Also repairs a loaded or replaced root: the platform is forced to SYSTEM and a blank name
   * refilled.
   */
  public void ensureRoot() {
    Node root = nodes.get(ROOT_ID);
    if (root == null) {
      root = new Node(ROOT_ID, "(System Root)", Platform.SYSTEM);
      root.normalize();
      nodes.put(ROOT_ID, root);
      return;
    }
    root.normalize();
    root.setPlatform(Platform.SYSTEM);
    if (root.getDisplayName() == null || root.getDisplayName().isBlank()) {
      root.setDisplayName("(System Root)");
    }
  }

  /**
   * Replaces any node with the same id; edge sets held by other nodes are left unchanged.
   */
  public void addNode(Node node) {
    if (node == null || node.getId() == null) {
      return;
    }
    node.normalize();
    nodes.put(node.getId(), node);
  }

  public static boolean isRoot(UUID id) {
    return ROOT_ID.equals(id);
  }

  // Invite days roll over at 02:00 local time
  public static LocalDate currentInviteDay(Instant now, ZoneId zone) {
    // Shifting back two hours makes 01:30 on day D count as day D-1, while 02:00 counts as day D.
    ZonedDateTime zoned = ZonedDateTime.ofInstant(now, zone);
    ZonedDateTime adjusted = zoned.minusHours(2);
    return adjusted.toLocalDate();
  }

  public static ZonedDateTime nextResetTime(Instant now, ZoneId zone) {
    ZonedDateTime zoned = ZonedDateTime.ofInstant(now, zone);
    ZonedDateTime reset = zoned.withHour(2).withMinute(0).withSecond(0).withNano(0);
    // At 02:00 or later the reset is the next day's 02:00; at 01:00 it is today's, matching
    // currentInviteDay.
    if (!zoned.isBefore(reset)) {
      reset = reset.plusDays(1);
    }
    return reset;
  }

  private Set<UUID> computeReachable() {
    ensureRoot();
    Set<UUID> reachable = new HashSet<>();
    Deque<UUID> queue = new ArrayDeque<>();
    reachable.add(ROOT_ID);
    queue.add(ROOT_ID);

    while (!queue.isEmpty()) {
      UUID current = queue.removeFirst();
      Node node = nodes.get(current);
      // An invitee id with no node still counts as reachable but has no edges to follow; the
      // reachable set also stops revisits, so cycles end.
      if (node == null) {
        continue;
      }
      for (UUID invitee : node.getInvitees()) {
        if (reachable.add(invitee)) {
          queue.addLast(invitee);
        }
      }
    }
    return reachable;
  }

  /**
   * Immutable outcome of tryConsumeInvite: whether it was allowed, the limit, the count after the
   * attempt and the next reset time.
   */
  public static final class InviteLimitResult {
    private final boolean allowed;
    private final int limit;
    private final int used;
    private final ZonedDateTime nextReset;

    private InviteLimitResult(boolean allowed, int limit, int used, ZonedDateTime nextReset) {
      this.allowed = allowed;
      this.limit = limit;
      this.used = used;
      this.nextReset = nextReset;
    }

    public static InviteLimitResult allowed(int limit, int used, ZonedDateTime nextReset) {
      return new InviteLimitResult(true, limit, used, nextReset);
    }

    public static InviteLimitResult denied(int limit, int used, ZonedDateTime nextReset) {
      return new InviteLimitResult(false, limit, used, nextReset);
    }

    public boolean isAllowed() {
      return allowed;
    }

    public int getLimit() {
      return limit;
    }

    public int getUsed() {
      return used;
    }

    public ZonedDateTime getNextReset() {
      return nextReset;
    }
  }
}
