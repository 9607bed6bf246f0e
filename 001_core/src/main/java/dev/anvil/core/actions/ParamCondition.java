package dev.anvil.core.actions;

/**
 * Render-time hint: the parameter should be shown only when the selected state
 * of another param equals the given string.
 */
public record ParamCondition(String param, String equals) {
    /**
     * Both parts must be non-blank. Whether param names a sibling param is checked in
     * ActionRegistry.parseEntry.
     */
    public ParamCondition(String param, String equals) {
        if (param == null || param.isBlank())
            throw new RegistryFormatException("presentWhen.param must be set");
        if (equals == null || equals.isBlank())
            throw new RegistryFormatException("presentWhen.equals must be set");
        this.param = param;
        this.equals = equals;
    }
}
