/*
 * Holds the player-facing text templates as public string fields, one per message, with English
 * defaults assigned in the no-argument constructor. Braced tokens such as {player} or {used} are
 * placeholders that Messages.format and Messages.formatComponent replace by key. ConfigLoader
 * reads and writes this class with Gson, which matches JSON keys to these field names exactly,
 * underscores included, so renaming a field changes the key expected in the messages file.
 */
package net.rensara.treevite.config;

public class Config {
  public String error_systemNotReady;
  public String error_notWhitelisted;
  public String error_cannotSpecifyPlatform;
  public String error_lookupFailed;
  public String error_cannotInviteSelf;
  public String error_inviteLimitReached;
  public String error_addInviteFailed;
  public String error_playerNotInTree;
  public String error_platformAmbiguous;
  public String error_nameAmbiguous;
  public String error_didNotInvite;
  public String error_revokeInviteFailed;
  public String error_noInviteInfo;
  public String error_permissionsApiMissing;
  public String success_invited;
  public String success_alreadyInvited;
  public String success_revokedInvite;
  public String info_totalUnreachable;
  public String success_setMaxInvites;
  public String success_setGlobalMaxInvites;
  public String success_inviteInfoHeader;
  public String success_invitedBy;
  public String success_invitedList;
  public String success_invitesUsed;
  public String disconnect_noLongerWhitelisted;

  /**
   * Gson calls this constructor before filling fields from JSON, so any key absent from a loaded
   * file keeps the default set here.
   */
  public Config() {
    // Default values
    this.error_systemNotReady = "Invite system is not ready yet";
    this.error_notWhitelisted = "You are not whitelisted! Ask a friend to run /invite {source}";
    this.error_cannotSpecifyPlatform = "Cannot specify platform given raw UUID";
    this.error_lookupFailed = "Lookup failed: {message}";
    this.error_cannotInviteSelf = "You cannot invite yourself";
    // A custom template may drop or reorder its tokens; a token left in the text with no matching
    // key is printed as written.
    this.error_inviteLimitReached = "Invite limit reached ({used}/{limit}). Resets at {reset}";
    this.error_addInviteFailed = "Failed to add invite";
    this.error_playerNotInTree = "Player is not in the invite tree";
    this.error_platformAmbiguous = "Player exists on both platforms; specify Java or Bedrock";
    this.error_nameAmbiguous = "Player name is ambiguous; specify Java or Bedrock";
    this.error_didNotInvite = "You did not invite that player";
    this.error_revokeInviteFailed = "Failed to revoke invite";
    this.error_noInviteInfo = "No invite info available";
    this.error_permissionsApiMissing = "Permissions API not present; using operator-level checks. Install fabric-permissions-api to enable permission nodes.";
    this.success_invited = "Invited {player}";
    this.success_alreadyInvited = "That player is already invited by you";
    this.success_revokedInvite = "Revoked invite for {player}";
    this.info_totalUnreachable = "There are currently {count} unreachable {entries}";
    this.success_setMaxInvites = "Set max invites for {player} to {count}";
    this.success_setGlobalMaxInvites = "Set global max invites to {count}";
    this.success_inviteInfoHeader = "Invite info for {player}";
    this.success_invitedBy = "Invited by: {list}";
    this.success_invitedList = "Invited: {list}";
    this.success_invitesUsed = "Invites Used Today: {used}/{max}";
    this.disconnect_noLongerWhitelisted = "You are no longer whitelisted";
  }
}
