/*
 * Player edition values; the stores fall back to UNKNOWN for unreadable text.
 */
package net.rensara.treevite.data;

public enum Platform {
    JAVA,
    BEDROCK,
    UNKNOWN,
    SYSTEM
}
