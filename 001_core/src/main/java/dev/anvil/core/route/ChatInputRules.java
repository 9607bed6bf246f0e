package dev.anvil.core.route;

import dev.anvil.core.housing.Procedures;

/**
 * Escaping rules for values answered through a chat reply, so a value starting with a slash is not
 * sent as a command of its own.
 */
public final class ChatInputRules {
    private final Procedures.InputSpec spec;

    public ChatInputRules(Procedures.InputSpec spec) {
        this.spec = spec;
    }

    /**
     * The command to send as the chat reply: {@code value} escaped and substituted into the
     * {@code chatReplyCommand} template. A leading-slash value is wrapped with
     * {@code leadingSlashEscape}; an empty value becomes {@code emptyValueLiteral}.
     */
    public String replyCommand(String value) {
        // Value must be non-null; startsWith throws on null.
        String escaped = value;
        // "/help" becomes leadingSlashEscape with {text} replaced by "/help", so the slash sits
        // inside the escaped text.
        if (escaped.startsWith("/")) {
            escaped = spec.leadingSlashEscape().replace("{text}", escaped);
        }
        if (escaped.isEmpty()) {
            escaped = spec.emptyValueLiteral();
        }
        // String.replace substitutes every {text} in the template, not only the first.
        String command = spec.chatReplyCommand().replace("{text}", escaped);
        // The returned command carries no leading slash; strip it if the template has one.
        return command.startsWith("/") ? command.substring(1) : command;
    }
}
