package dev.anvil.core.actions;

/**
 * Rule for the Language view to condense an action's parameters into readable
 * text.
 */
public record LanguageHint(
        /** Keyword this rule is keyed by; required. */
        String keyword,

        /** Message template; required. */
        String template,

        /** Optional source param id. */
        String from
) {
    /**
     * from may be null, and is not checked against the entry's params.
     */
    public LanguageHint(String keyword, String template, String from) {
        if (keyword == null || keyword.isBlank())
            throw new RegistryFormatException("languageHint.keyword must be set");
        if (template == null || template.isBlank())
            throw new RegistryFormatException("languageHint.template must be set");
        this.keyword = keyword;
        this.template = template;
        this.from = from;
    }
}
