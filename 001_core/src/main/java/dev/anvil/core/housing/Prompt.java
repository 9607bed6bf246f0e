package dev.anvil.core.housing;

/** One catalogued chat-prompt family: a regex, how to reply, and how to recover. */
public record Prompt(String id, String kind, String pattern, String meaning,
                     String replyCommand, String recoveryCommand, boolean verified) {

    public Prompt {
        // Only id and pattern are required. meaning, replyCommand and recoveryCommand may be null.
        if (id == null || id.isBlank()) {
            throw new HousingDataException("prompt id must be set");
        }
        if (pattern == null || pattern.isBlank()) {
            throw new HousingDataException("prompt '" + id + "' has no pattern");
        }
    }
}
