/*
 * Turns the templates from Config into chat output. format substitutes plain strings, while
 * formatComponent splices chat components into the template so a placeholder can carry its own
 * style and click action; both have fixed-arity overloads that only build a map and delegate.
 * playerComponent builds aqua player names and generateDelimiter builds yellow header lines of a
 * fixed width.
 */
package net.rensara.treevite.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.rensara.treevite.data.Node;
import net.rensara.treevite.data.Platform;

public class Messages {
  private Messages() {}

  /**
   * Format a template string by replacing {key} placeholders with values from the map.
   */
  public static String format(String template, Map<String, Object> params) {
    if (params == null || params.isEmpty()) {
      return template;
    }
    String result = template;
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      String placeholder = "{" + entry.getKey() + "}";
      String value = entry.getValue() != null ? entry.getValue().toString() : "";
      result = result.replace(placeholder, value);
    }
    return result;
  }

  /**
   * Format a template string with a single key-value pair.
   */
  public static String format(String template, String key, Object value) {
    Map<String, Object> params = new HashMap<>();
    params.put(key, value);
    return format(template, params);
  }

  /**
   * Format a template string with two key-value pairs.
   */
  public static String format(String template, String key1, Object value1, String key2, Object value2) {
    // A repeated key overwrites the earlier pair, so only its last value is used.
    Map<String, Object> params = new HashMap<>();
    params.put(key1, value1);
    params.put(key2, value2);
    return format(template, params);
  }

  /**
   * Format a template string with three key-value pairs.
   */
  public static String format(String template, String key1, Object value1, String key2, Object value2, String key3, Object value3) {
    Map<String, Object> params = new HashMap<>();
    params.put(key1, value1);
    params.put(key2, value2);
    params.put(key3, value3);
    return format(template, params);
  }

  /**
   * Format a component template string, replacing {key} placeholders with components from the map.
   */
  public static MutableComponent formatComponent(String template, Map<String, Component> params) {
    // With no parameters the template comes back as one green literal, braces and all.
    if (params == null || params.isEmpty()) {
      return Component.literal(template).withStyle(ChatFormatting.GREEN);
    }
    // Walks the template left to right: each pass finds whichever key's placeholder occurs
    // earliest, appends the text before it as a literal and the key's component in its place, then
    // continues after it. Example: "Invited {player}" yields the children "Invited " and the
    // player component.
    MutableComponent result = Component.literal("");
    String remaining = template;
    while (!remaining.isEmpty()) {
      int earliestIndex = -1;
      String earliestKey = null;
      for (String key : params.keySet()) {
        String placeholder = "{" + key + "}";
        int index = remaining.indexOf(placeholder);
        if (index >= 0 && (earliestIndex < 0 || index < earliestIndex)) {
          earliestIndex = index;
          earliestKey = key;
        }
      }

      // Text after the last placeholder, including any unknown token such as {foo}, goes out as
      // one plain literal.
      if (earliestKey == null) {
        // No more placeholders
        result.append(Component.literal(remaining));
        break;
      }

      String placeholder = "{" + earliestKey + "}";
      if (earliestIndex > 0) {
        result.append(Component.literal(remaining.substring(0, earliestIndex)));
      }
      result.append(params.get(earliestKey));
      // Resuming after the placeholder means text inside a substituted component is never scanned,
      // unlike format.
      remaining = remaining.substring(earliestIndex + placeholder.length());
    }
    // Green is set on the parent only; children with their own colour, such as aqua player
    // components, keep it, while plain literal children inherit green.
    return result.withStyle(ChatFormatting.GREEN);
  }

  /**
   * Format a component template string with a single key-value pair.
   */
  public static MutableComponent formatComponent(String template, String key, Component value) {
    Map<String, Component> params = new HashMap<>();
    params.put(key, value);
    return formatComponent(template, params);
  }

  /**
   * Format a component template string with two key-value pairs.
   */
  public static MutableComponent formatComponent(String template, String key1, Component value1, String key2, Component value2) {
    Map<String, Component> params = new HashMap<>();
    params.put(key1, value1);
    params.put(key2, value2);
    return formatComponent(template, params);
  }

  /**
   * Format a component template string with three key-value pairs.
   */
  public static MutableComponent formatComponent(String template, String key1, Component value1, String key2, Component value2, String key3, Component value3) {
    Map<String, Component> params = new HashMap<>();
    params.put(key1, value1);
    params.put(key2, value2);
    params.put(key3, value3);
    return formatComponent(template, params);
  }

  public static Component playerComponent(Node node) {
    if (node == null) {
      return Component.literal("<unknown>").withStyle(ChatFormatting.AQUA);
    }
    String name = node.getDisplayName();
    String platform = node.getPlatform() == null ? Platform.UNKNOWN.name() : node.getPlatform().name();
    // Without a usable name the UUID and lowercased platform are shown instead; both branches
    // attach a click that runs inviteinfo with the node's UUID.
    if (name == null || name.isBlank()) {
      return Component.literal(node.getId() + " (" + platform.toLowerCase(Locale.ROOT) + ")")
          .withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("inviteinfo " + node.getId())))
          .withStyle(ChatFormatting.AQUA);
    }
    return Component.literal(name)
        .withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand("inviteinfo " + node.getId())))
        .withStyle(ChatFormatting.AQUA);
  }

  /**
   * Unlike the Node overload this always appends the platform and has no click action.
   */
  public static Component playerComponent(String name, Platform platform) {
    String platformStr = platform == null ? Platform.UNKNOWN.name() : platform.name();
    return Component.literal(name + " (" + platformStr.toLowerCase(Locale.ROOT) + ")")
        .withStyle(ChatFormatting.AQUA);
  }

  public static Component generateDelimiter(String title) {
    String line = "=".repeat(32); // 32 equal signs

    if (title == null || title.isBlank()) {
      return Component.literal(line).withStyle(ChatFormatting.YELLOW);
    }

    // Calculate padding for centered title
    // We want: ======== Title ========
    int totalPadding = Math.max(0, line.length() - title.length() - 2); // -2 for spaces around title
    int leftPadding = totalPadding / 2;
    int rightPadding = totalPadding - leftPadding;

    String paddedTitle = "=".repeat(leftPadding) + " " + title + " " + "=".repeat(rightPadding);
    return Component.literal(paddedTitle).withStyle(ChatFormatting.YELLOW);
  }

  /**
   * A plain 32-character line with no title.
   */
  public static final Component DELIMITER = generateDelimiter(null);
}
