/*
 * Compiles HTSL source text into a JSON array of context objects, each holding the action
 * components for one context target. The public compile reads a file through the FileResolver.
 * preProcess then splits it into contexts: goto lines start a new context, define lines record
 * shortcuts, and braced blocks are collected, with loop blocks unrolled. Each collected line is
 * tokenised by getArgs or getMultiline, looked up in HtslSyntax, and mapped onto registry
 * parameters by componentFunc, which recurses through compileConditions and compileSubactions. The
 * shortcuts list and path field are shared across these calls, and the two identity maps record
 * each action's source line and file. Errors carrying {line} tokens are raised as TemplatedError
 * and turned into HtslCompileException with real line numbers inside compile.
 */
package dev.anvil.core.htsl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ParamDefinition;
import dev.anvil.core.housing.HousingData;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles HTSL source into an array of context objects, each holding the
 * compiled actions for one context target. The file and item resolvers are
 * passed in explicitly.
 */
@SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.CognitiveComplexity", "PMD.GodClass", "PMD.NPathComplexity", "PMD.AvoidLiteralsInIfCondition", "PMD.AvoidInterpolatingLogging", "PMD.ExceptionAsFlowControl", "PMD.DataflowAnomalyAnalysis"})
public final class HtslCompiler {

    /** Reads an HTSL file by house-root-relative path; empty when it doesn't exist. */
    public interface FileResolver {
        Optional<String> read(String file);
    }

    /** Resolves an item name to its JSON (path = current dir), empty when unknown. */
    public interface ItemResolver {
        /**
         * The path passed in is the path field, the directory of the entry file, so item lookups
         * from nested files still resolve against the entry file's directory.
         */
        Optional<JsonObject> read(String path, String name);
    }

    // The name is stored with regex metacharacters backslash-escaped because it is later spliced
    // into patterns, and the value is the raw text after the name on its define line.
    private record Shortcut(String name, String value) {
    }

    /** Error whose message carries a {@code {line}} template, substituted once at the top. */
    private static final class TemplatedError extends RuntimeException {
        /**
         * Thrown deep inside component building, where the line number isn't known; compile
         * catches it and fills in the number, and compileSubactions catches it first to shift the
         * tokens by the sub-block's offset.
         */
        TemplatedError(String message) {
            super(message);
        }
    }

    // Used to test one character at a time while scanning tokens.
    private static final Pattern WS = Pattern.compile("\\s");
    // Matches {line} and {line-N}, where group 1 holds N or is null; it also matches {lineN}
    // without the dash.
    private static final Pattern LINE_TOKEN = Pattern.compile("\\{line-?(\\d+)?\\}");
    /** Operators shared by all conversions. */
    private static final String OPS =
        "(=|>|<|set|dec|mult|div|ment|inc|multiply|divide|equal|Less Than|Less Than or Equal|Greater Than|Greater Than or Equal)";

    /** Operand conversions, applied in order (global stat before plain stat). */
    private static final List<String[]> CONVERSIONS = List.of(
        new String[]{OPS + " +globalstat +(?:\"([^\"]*)\"|([^ ]*))", "$1 %stat.global/$2$3%"},
        new String[]{OPS + " +stat +(?:\"([^\"]*)\"|([^ ]*))", "$1 %stat.player/$2$3%"},
        new String[]{OPS + " +teamstat +(.*)? +(?:\"([^\"]*)\"|([^ ]*))", "$1 \"%stat.team/$2 $3$4%\""},
        new String[]{OPS + " +randomint +(.*)? +?(.*)?", "$1 \"%random.int/$2 $3%\""},
        new String[]{OPS + " +var +([^ ]*)? *([^ ]*)? ?(.*)?", "$1 %var.player/$2 $3% $4"},
        new String[]{OPS + " +globalvar +([^ ]*)? *([^ ]*)? ?(.*)?", "$1 %var.global/$2 $3% $4"},
        new String[]{OPS + " +teamvar +([^ ]*)? +([^ ]*)? *([^ ]*)? ?(.*)?", "$1 %var.team/$3 $2 $4% $5"},
        new String[]{OPS + " +health", "$1 %player.health%"},
        new String[]{OPS + " +maxHealth", "$1 %player.maxhealth%"},
        new String[]{OPS + " +hunger", "$1 %player.hunger%"},
        new String[]{OPS + " +locX", "$1 %player.location.x%"},
        new String[]{OPS + " +locY", "$1 %player.location.y%"},
        new String[]{OPS + " +locZ", "$1 %player.location.z%"},
        new String[]{OPS + " +unix", "$1 %date.unix%"});

    // Registry of action and condition definitions, whose parameters and widgets drive
    // componentFunc.
    private final HousingData data;
    // Keyword table mapping HTSL action and condition words to entries that give a type id and an
    // ordered parameter list.
    private final HtslSyntax syntax;
    private final FileResolver files;
    private final ItemResolver items;

    // Replaced by a fresh list on every compile call, so a nested file starts with no shortcuts;
    // compileNestedFile restores the outer list afterwards. It is read by replaceShortcuts, by
    // brace expressions in getArgs, by finishArg and by handleLoop.
    private List<Shortcut> shortcuts = new ArrayList<>();

    /** House-root-relative directory of the input file; {@code ""} when it has none ({@code lastIndexOf} + 1). */
    private String path = "";

    /**
     * Source-line side map: each action-bearing context object → the HTSL line
     * number that produced each action, index-aligned with its {@code actions}
     * array. Keyed by reference identity so structurally equal contexts don't alias.
     */
    private final Map<JsonObject, List<Integer>> contextSourceLines = new java.util.IdentityHashMap<>();

    /**
     * Source-file side map: each action-bearing context object → the file that
     * supplied its actions (the entry file, or the nested file of a
     * {@code goto … as …} line). Keyed by reference identity like
     * {@link #contextSourceLines}.
     */
    private final Map<JsonObject, String> contextSourceFiles = new java.util.IdentityHashMap<>();

    public HtslCompiler(HousingData data, HtslSyntax syntax, FileResolver files, ItemResolver items) {
        this.data = data;
        this.syntax = syntax;
        this.files = files;
        this.items = items;
    }

    /** Compiles the HTSL file at the given house-root-relative name into a fresh context-object array. */
    public JsonArray compile(String fileName) {
        // Starts with an empty include list and nested set to false, so path is derived from this
        // file and the returned contexts carry no compiled marker.
        return compile(fileName, new ArrayList<>(), false);
    }

    // Contexts that a nested compile has already finished come back inside this file's preProcess
    // result, marked with compiled. The loop skips them and strips the marker, so every context is
    // compiled exactly once. The include list is shared down the recursion and entries are never
    // removed, so a given file can be pulled in at most once per top-level compile.
    private JsonArray compile(String fileName, List<String> disallowedFiles, boolean nested) {
        if (!nested) {
            // For "houses/a/main.htsl" this gives "houses/a/"; for "main.htsl", lastIndexOf is -1,
            // so the result is "". Only the top-level call sets it.
            path = fileName.substring(0, fileName.lastIndexOf('/') + 1);
        }
        String importText = files.read(fileName).orElseThrow(() ->
            new HtslCompileException("Couldn't find the file \"" + fileName + "\", please make sure it exists!"));
        // Added before preprocessing so that any goto-as line naming this file again, directly or
        // deeper down, is rejected in compileNestedFile.
        disallowedFiles.add(fileName);
        shortcuts = new ArrayList<>();
        // The limit of -1 keeps trailing empty lines, so list indices stay equal to 0-based source
        // line numbers.
        JsonArray contexts = preProcess(List.of(importText.split("\n", -1)), disallowedFiles);
        for (int j = 0; j < contexts.size(); j++) {
            JsonObject context = contexts.get(j).getAsJsonObject();
            if (context.has("compiled")) {
                context.remove("compiled");
                continue;
            }
            JsonArray actionList = context.getAsJsonArray("actionList");
            JsonArray actions = new JsonArray();
            List<Integer> sourceLines = new ArrayList<>();
            for (int i = 0; i < actionList.size(); i++) {
                JsonObject entry = actionList.get(i).getAsJsonObject();
                String line = entry.get("line").getAsString();
                int currentLine = entry.get("trueLine").getAsInt();
                // Recorded before compiling, so index k of this list lines up with index k of
                // actions.
                sourceLines.add(currentLine);
                List<Object> args;
                try {
                    // Joined braced blocks contain newlines and go to getMultiline, which yields
                    // top-level words plus the bodies of top-level groups; single lines go through
                    // getArgs.
                    args = line.contains("\n") ? getMultiline(line) : getArgs(line.trim());
                } catch (Expressions.ExpressionException e) {
                    throw new HtslCompileException("Something went wrong with expression evaluation on line " + currentLine);
                }
                // A non-string first token, such as a slot object from slot_N or a null from
                // "null", leaves keyword null and falls into the unknown-action error below.
                Object keywordRaw = args.isEmpty() ? null : args.remove(0);
                String keyword = keywordRaw instanceof String s ? s : null;
                var actionSyntax = keyword != null ? syntax.actions().get(keyword) : null;
                if (actionSyntax == null) {
                    throw new HtslCompileException("Unknown action " + keyword + " on line " + currentLine);
                }
                JsonObject component;
                try {
                    // The registry definition is found by the syntax entry's type id, looking
                    // first in actions and then in conditions.
                    component = componentFunc(args, actionSyntax, actionDefinition(actionSyntax.type()));
                } catch (TemplatedError e) {
                    throw new HtslCompileException(substituteLine(e.getMessage(), currentLine));
                }
                actions.add(component);
            }
            // The raw line entries are dropped and replaced by an empty actionList; the built
            // components live under actions.
            context.add("actionList", new JsonArray());
            context.add("actions", actions);
            // The context object itself is the key, so callers must look up with the exact
            // instance returned from compile.
            contextSourceLines.put(context, sourceLines);
            contextSourceFiles.put(context, fileName);
        }
        // Marks every context of a nested file so that the including file's compile loop skips
        // them instead of compiling their emptied actionList a second time.
        if (nested) {
            for (int j = 0; j < contexts.size(); j++) {
                contexts.get(j).getAsJsonObject().addProperty("compiled", true);
            }
        }
        return contexts;
    }

    /**
     * Source lines for a compiled context object, index-aligned with its
     * {@code actions} array, or {@code null} when the context wasn't produced by this
     * compiler.
     *
     * @param context an action-bearing context object from {@link #compile}
     * @return the per-action source line list, or {@code null}
     */
    public java.util.List<Integer> sourceLinesFor(JsonObject context) {
        return contextSourceLines.get(context);
    }

    /**
     * House-root-relative path of the source file that supplied a compiled context
     * object's actions: the entry file for root contexts, the nested file for a
     * {@code goto … as …} block. {@code null} when the context wasn't produced
     * by this compiler.
     *
     * @param context an action-bearing context object from {@link #compile}
     * @return the source file path, or {@code null}
     */
    public String sourceFileFor(JsonObject context) {
        return contextSourceFiles.get(context);
    }

    /**
     * Replaces every {@code {line}}/{@code {line-N}} token in an error message with
     * the current line, offset by the N of the first token when present.
     */
    private static String substituteLine(String message, int currentLine) {
        // Only the N of the first token is read, and every token in the message is then replaced
        // by that same number.
        Matcher matcher = LINE_TOKEN.matcher(message);
        int line = currentLine;
        if (matcher.find() && matcher.group(1) != null) {
            // N is added even though the token is written with a dash: "{line-3}" with currentLine
            // 10 yields 13.
            line = currentLine + Integer.parseInt(matcher.group(1));
        }
        return message.replaceAll(LINE_TOKEN.pattern(), String.valueOf(line));
    }

    // ---------------------------------------------------------------- preprocess

    JsonArray preProcess(List<String> importLines, List<String> disallowedFiles) {
        // Each source line is trimmed, shortcut-expanded and written back, then classified:
        // comment, block open or close, menusize, goto, define, or plain action. The accumulated
        // actionList is flushed as a context at each goto and once at the end, so the result holds
        // at least one context, DEFAULT for text before any goto. Recursive calls from loop
        // unrolling and subaction compiling reuse the same shortcut list.
        List<String> lines = new ArrayList<>(importLines);
        JsonArray trueActions = new JsonArray();
        JsonArray contexts = new JsonArray();
        // Non-null while a braced block is open; it holds one entry per kept line of the block,
        // starting with the opening line.
        List<JsonObject> multilineAction = null;
        // Counts every line from the block's opening line to its closing brace, including blank
        // and comment lines, because the increment below runs before those are skipped. With an
        // opening at index 5 and a closing at index 8 it reaches 4, so the block's trueLine is 8 -
        // 4 + 2 = 6, the 1-based opening line.
        int multilineActionLength = 0;
        String currentContext = "DEFAULT";
        Integer currentMenuSize = null;
        // The menu size is attached only to the first GUI/CUSTOMMENU goto after a
        // `menusize <n>` line; each new `menusize` line re-arms it.
        boolean menuSizeAttached = false;
        // The DEFAULT context carries an empty target until the first switching goto.
        JsonObject currentTarget = new JsonObject();
        boolean multilineComment = false;
        int depth = 0;
        for (int i = 0; i < lines.size(); i++) {
            // replaceShortcuts pads its result with spaces, hence the second trim.
            String line = replaceShortcuts(lines.get(i).trim()).trim();
            lines.set(i, line);
            if (multilineAction != null) multilineActionLength++;
            if (line.isEmpty() || line.startsWith("//")) continue;
            // A multiline comment opens with startsWith and closes with endsWith.
            if (line.startsWith("/*")) { multilineComment = !(line.length() >= 4 && line.endsWith("*/")); continue; }
            if (line.endsWith("*/")) {
                // A closer with no open comment is an error; i + 1 converts the index to the
                // 1-based line.
                if (!multilineComment) throw new HtslCompileException("Broken multiline comment on line " + (i + 1));
                multilineComment = false;
                continue;
            }
            if (multilineComment) continue;
            // Every line ending in { raises depth, even inside a block, so nested braces are
            // tracked and only the matching outer } at depth 0 ends the block.
            if (line.endsWith("{")) depth++;
            if (line.endsWith("{") && multilineAction == null) {
                multilineAction = new ArrayList<>();
                multilineAction.add(lineEntry(line, i));
                multilineActionLength++;
                continue;
            }
            if (line.startsWith("}")) depth--;
            if (line.equals("}") && multilineAction != null && depth == 0) {
                // The closing brace is not yet added on this path, so the joined text is the
                // header plus body lines, which handleLoop expects.
                if (multilineAction.get(0).get("line").getAsString().startsWith("loop")) {
                    StringBuilder joined = new StringBuilder();
                    for (int k = 0; k < multilineAction.size(); k++) {
                        if (k > 0) joined.append('\n');
                        joined.append(multilineAction.get(k).get("line").getAsString());
                    }
                    // The unrolled body is preprocessed again, so multiline blocks, comments and
                    // shortcuts inside the loop body are handled as in normal code.
                    JsonArray newContexts = preProcess(handleLoop(joined.toString()), disallowedFiles);
                    JsonObject first = newContexts.get(0).getAsJsonObject();
                    if (!"DEFAULT".equals(first.get("context").getAsString()) || newContexts.size() > 1) {
                        throw new HtslCompileException("goto inside a loop body is not supported (line " + (i + 1) + ")");
                    }
                    JsonArray unrolled = first.getAsJsonArray("actionList");
                    for (int k = 0; k < unrolled.size(); k++) {
                        JsonObject u = unrolled.get(k).getAsJsonObject();
                        JsonObject adjusted = lineEntry(
                            u.get("line").getAsString(),
                            u.get("trueLine").getAsInt() + i - (1 + unrolled.size()));
                        trueActions.add(adjusted);
                    }
                    multilineAction = null;
                    multilineActionLength = 0;
                    continue;
                }
                // The closer uses the 0-based index like the other block entries, so differences
                // between entries give line gaps.
                multilineAction.add(lineEntry("}", i));
                int lastLine = multilineAction.get(0).get("trueLine").getAsInt();
                List<String> newLines = new ArrayList<>();
                newLines.add(multilineAction.get(0).get("line").getAsString());
                for (int j = 1; j < multilineAction.size(); j++) {
                    int trueLine = multilineAction.get(j).get("trueLine").getAsInt();
                    // A blank line is inserted for each skipped source line between consecutive
                    // entries; entries at indices 5 and 8 get two blanks. This keeps line
                    // positions inside the joined block equal to source positions, which
                    // compileSubactions relies on for its offsets.
                    for (int k = 1; k < trueLine - lastLine; k++) newLines.add("");
                    newLines.add(multilineAction.get(j).get("line").getAsString());
                    lastLine = trueLine;
                }
                String block = String.join("\n", newLines);
                if (block.startsWith("if")) {
                    // "if (" becomes "if and (", and "} else {" becomes a separate "} {" group, so
                    // getMultiline returns the conditions group followed by two body groups. An if
                    // written as "if and (" or "if or (" is left as is.
                    block = block.replaceFirst("^if +\\(", "if and (").replaceAll(" *\\} +else +\\{ *", "\n} {\n");
                }
                // The block's trueLine points at its opening line.
                trueActions.add(lineEntry(block, i - multilineActionLength + 2));
                multilineAction = null;
                multilineActionLength = 0;
                continue;
            }
            if (multilineAction != null) {
                multilineAction.add(lineEntry(line, i));
            } else if (line.matches("menusize\\s+\\S+.*")) {
                // The second whitespace-separated word is the size; anything after it is ignored.
                String value = line.split("\\s+")[1];
                try {
                    currentMenuSize = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new HtslCompileException(
                        "menusize must be a row count 1-6, got '" + value + "' (line " + (i + 1) + ")");
                }
                // Rows are 1 to 6; the slot check below uses rows × 9 slots.
                if (currentMenuSize < 1 || currentMenuSize > 6) {
                    throw new HtslCompileException(
                        "menusize must be 1-6 rows, got " + currentMenuSize + " (line " + (i + 1) + ")");
                }
                // New size declaration -> may attach to the next GUI goto (once).
                menuSizeAttached = false;
            } else if (Pattern.compile("goto +(.*) +(.*)").matcher(line).find()) {
                // The pending context is flushed before the goto is read, so a goto on the first
                // line produces an empty DEFAULT context.
                contexts.add(contextObject(currentContext, currentTarget, trueActions));
                // The goto line is tokenised with getArgs, so operand conversions and shortcut
                // expansion apply; index 0 is the word goto itself.
                List<Object> gotoArgsRaw = getArgs(line);
                List<String> gotoArgs = new ArrayList<>();
                for (Object arg : gotoArgsRaw) {
                    String s = String.valueOf(arg);
                    // Surrounding double quotes are stripped so a quoted name such as "My Menu" is
                    // stored without them.
                    if (s.matches("^\"(?:.*)\"$")) s = s.substring(1, s.length() - 1);
                    gotoArgs.add(s);
                }
                // A file goto is exactly 5 tokens (no trigger) or 6 (with a trigger);
                // anything else switches the current context.
                if (gotoArgs.size() == 5 && "as".equals(gotoArgs.get(3))) {
                    // contextFile with no triggerbookmark
                    compileNestedFile(contexts, gotoArgs, disallowedFiles, false);
                } else if (gotoArgs.size() == 6
                    && List.of("region", "gui", "custommenu", "npc").contains(gotoArgs.get(1))
                    && "as".equals(gotoArgs.get(4))) {
                    // contextFile with a triggerbookmark
                    compileNestedFile(contexts, gotoArgs, disallowedFiles, true);
                } else {
                    // A switching goto such as "goto function foo" gives context FUNCTION and
                    // target name foo; an optional fourth token is the trigger and a fifth is the
                    // item.
                    currentContext = gotoArgs.get(1).toUpperCase(Locale.ROOT);
                    currentTarget = new JsonObject();
                    currentTarget.addProperty("name", gotoArgs.get(2));
                    if (gotoArgs.size() > 3) currentTarget.addProperty("trigger", gotoArgs.get(3));
                    if (gotoArgs.size() > 4) currentTarget.addProperty("item", gotoArgs.get(4));
                    // Attach the pending size to the first GUI goto after `menusize`,
                    // then check the element slot against it.
                    boolean customMenuContext = "GUI".equals(currentContext) || "CUSTOMMENU".equals(currentContext);
                    // Only GUI and CUSTOMMENU contexts take a menu size, and only after a menusize
                    // line has been seen.
                    if (customMenuContext && currentMenuSize != null) {
                        if (!menuSizeAttached) {
                            currentTarget.addProperty("menuSize", currentMenuSize);
                            menuSizeAttached = true;
                        }
                        // Only numeric triggers are checked, against every GUI goto while a size
                        // is set; with menusize 3 there are 27 slots, so slot 26 passes and slot
                        // 27 throws.
                        if (gotoArgs.size() > 3 && gotoArgs.get(3).matches("\\d+")
                            && Integer.parseInt(gotoArgs.get(3)) >= currentMenuSize * 9) {
                            throw new HtslCompileException("element slot " + gotoArgs.get(3)
                                + " exceeds menusize " + currentMenuSize + " ("
                                + currentMenuSize * 9 + " slots) on line " + (i + 1));
                        }
                    }
                }
                // After a file goto, currentContext and currentTarget are unchanged, so the lines
                // that follow are flushed later under the same context and target as before the
                // goto.
                trueActions = new JsonArray();
            } else if (line.startsWith("define")) {
                String[] words = line.split(" +");
                // Regex metacharacters in the name are backslash-escaped; the reserved-word and
                // duplicate checks compare this escaped form, and that form is what gets stored.
                String escaped = words[1].replaceAll("[-/\\\\^$*+?.()|\\[\\]{}]", "\\\\$0");
                if (List.of("actions", "conditions").contains(escaped)
                    || List.of("goto", "//", "/*", "*/", "loop", "menusize").contains(escaped)) {
                    throw new HtslCompileException("Invalid shortcut name " + words[1]);
                }
                if (shortcuts.stream().anyMatch(s -> s.name().equals(escaped))) {
                    throw new HtslCompileException("Cannot have two shortcuts of the same name!");
                }
                // The offset 8 skips "define", the space after it, the name and one more space;
                // for "define hp 20" the value is substring(10), which is "20".
                shortcuts.add(new Shortcut(escaped, line.substring(8 + words[1].length())));
            } else {
                // trueLine = the 1-based HTSL source line.
                trueActions.add(lineEntry(line, i + 1));
            }
        }
        // The last context is flushed before the unclosed checks, but those checks throw, so the
        // result is returned only when the file is well formed.
        contexts.add(contextObject(currentContext, currentTarget, trueActions));
        if (multilineComment) throw new HtslCompileException("Unclosed multiline comment!");
        // A leftover positive depth means a { block never reached its matching closing brace.
        if (depth > 0) throw new HtslCompileException("Unclosed multiline action!");
        return contexts;
    }

    /** Builds one {@code actionList} entry carrying its {@code trueLine}. */
    private static JsonObject lineEntry(String line, int trueLine) {
        JsonObject entry = new JsonObject();
        entry.addProperty("line", line);
        entry.addProperty("trueLine", trueLine);
        return entry;
    }

    /**
     * Compiles the file named by a {@code goto … as …} line and appends its contexts,
     * giving the first one the goto's context and target.
     */
    private void compileNestedFile(JsonArray contexts, List<String> gotoArgs,
                                   List<String> disallowedFiles, boolean triggered) {
        String file = gotoArgs.get(triggered ? 5 : 4);
        // The file is rejected if it is already on the shared include list, which includes the
        // entry file and every file included so far.
        if (disallowedFiles.contains(file)) throw new HtslCompileException("Nested file calls detected");
        List<Shortcut> outerShortcuts = shortcuts;
        // Called with nested set to true, so path keeps the entry file's directory and the
        // returned contexts are already compiled and marked.
        JsonArray fileCall = compile(file, disallowedFiles, true);
        // The included file's shortcuts end with it; the including file keeps its own.
        shortcuts = outerShortcuts;
        // Only the nested file's first context, the text before its own first goto, takes the
        // including goto's context and target; later contexts keep those set by gotos inside the
        // nested file.
        JsonObject first = fileCall.get(0).getAsJsonObject();
        first.addProperty("context", gotoArgs.get(1).toUpperCase(Locale.ROOT));
        JsonObject target = new JsonObject();
        if (triggered) {
            target.addProperty("name", gotoArgs.get(2));
            target.addProperty("trigger", gotoArgs.get(3));
        }
        if (!triggered) target.addProperty("name", gotoArgs.get(2));
        // The nested file's original DEFAULT target is replaced outright, so only name and, in the
        // triggered form, trigger are carried.
        first.add("contextTarget", target);
        contexts.addAll(fileCall);
    }

    /** One flushed context object — keys in order {context, contextTarget, actionList}. */
    private static JsonObject contextObject(String context, JsonObject target, JsonArray actionList) {
        JsonObject object = new JsonObject();
        object.addProperty("context", context);
        object.add("contextTarget", target);
        object.add("actionList", actionList);
        return object;
    }

    // Shortcuts are applied in definition order, so a later shortcut also sees text produced by
    // earlier ones. A name matches only with whitespace on both sides and the input arrives
    // trimmed, so a name at the very start or end of a line is left for finishArg, which expands
    // whole tokens. For example, with hp defined as 20, "x = hp now" becomes "x = 20 now".
    private String replaceShortcuts(String text) {
        for (Shortcut shortcut : shortcuts) {
            Pattern pattern = Pattern.compile("\\s" + shortcut.name() + "\\s");
            Matcher matcher = pattern.matcher(text);
            StringBuilder out = new StringBuilder();
            while (matcher.find()) {
                int offset = matcher.start();
                String match = matcher.group();
                char before = offset - 1 >= 0 ? text.charAt(offset - 1) : '\0';
                int afterIndex = offset + match.length();
                char after = afterIndex < text.length() ? text.charAt(afterIndex) : '\0';
                // When the characters just outside the matched whitespace are both quote marks,
                // the name is kept, padded with spaces, instead of being replaced.
                boolean inQuotes = (before == '\'' || before == '"') && (after == '\'' || after == '"');
                matcher.appendReplacement(out, Matcher.quoteReplacement(inQuotes
                    ? " " + match + " " : " " + shortcut.value() + " "));
            }
            matcher.appendTail(out);
            text = out.toString();
        }
        // Padding with spaces is undone by the caller's trim.
        return " " + text + " ";
    }

    // The block is the loop header plus body lines, without the closing brace. Each of the N
    // iterations rewrites the whole block with the 0-based iteration number and then drops the
    // header line. For "loop 3 n {" with body "chat n", the result is "chat 0", "chat 1", "chat
    // 2". A count of 0 yields no lines, and preProcess then returns one empty DEFAULT context.
    private List<String> handleLoop(String block) {
        String header = block.split("\n", -1)[0];
        Matcher matcher = Pattern.compile("loop (\\d+) ([^ ]*) \\{[\\s\\S]*").matcher(header);
        if (!matcher.matches()) throw new HtslCompileException("Malformed loop header: " + header);
        int length = Integer.parseInt(matcher.group(1));
        String rawIndex = matcher.group(2);
        // The raw index name is compared, since shortcuts would otherwise expand the index before
        // substitution.
        if (shortcuts.stream().anyMatch(s -> s.name().equals(rawIndex))) {
            throw new HtslCompileException("Loop index shadows a shortcut: " + rawIndex);
        }
        String indexName = rawIndex.replaceAll("[-/\\\\^$*+?.()|\\[\\]{}]", "\\\\$0");
        // Group 1 is a bare word, group 2 the name in double quotes, and group 3 the name in
        // square brackets.
        Pattern substitution = Pattern.compile("(\\b" + indexName + "\\b)|(\"" + indexName + "\")|(\\["
            + indexName + "\\])");
        List<String> newLines = new ArrayList<>();
        for (int i = 1; i <= length; i++) {
            Matcher m = substitution.matcher(block);
            StringBuilder replaced = new StringBuilder();
            while (m.find()) {
                String replacement;
                // A quoted index is written back unchanged, so "n" inside quotes stays literal
                // text, while bracketed and bare uses get the number.
                if (m.group(2) != null) replacement = m.group(2);
                else if (m.group(3) != null) replacement = "[" + (i - 1) + "]";
                else replacement = String.valueOf(i - 1);
                m.appendReplacement(replaced, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(replaced);
            List<String> loopLines = new ArrayList<>(List.of(replaced.toString().split("\n", -1)));
            loopLines.remove(0);
            newLines.addAll(loopLines);
        }
        return newLines;
    }

    // ---------------------------------------------------------------- arg scanning + evaluation

    /**
     * Splits a line into arguments after applying the operand conversions. Quoted
     * and percent-wrapped tokens stay whole, and brace contents are evaluated as
     * expressions after shortcut substitution.
     */
    List<Object> getArgs(String input) {
        for (String[] conversion : CONVERSIONS) {
            input = input.replaceAll(conversion[0], conversion[1]);
        }
        List<Object> args = new ArrayList<>();
        boolean inQuotes = false;
        boolean inPercents = false;
        boolean inCurly = false;
        StringBuilder arg = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            Character next = i + 1 < input.length() ? input.charAt(i + 1) : null;
            char prev = i > 0 ? input.charAt(i - 1) : '\0';
            // Consecutive whitespace calls finishArg with an empty string, which adds nothing.
            if (WS.matcher(String.valueOf(c)).matches() && !inQuotes && !inCurly && !inPercents) {
                finishArg(args, arg.toString());
                arg.setLength(0);
            } else if (arg.length() == 0) {
                boolean notWrapped = !inQuotes && !inCurly && !inPercents;
                if (c == '"' && notWrapped) {
                    inQuotes = true;
                    arg.append(c);
                } else if (c == '{' && notWrapped) {
                    inCurly = true;
                } else if (c == '%' && notWrapped) {
                    inPercents = true;
                    arg.append(c);
                } else if (c == '\\' && next != null && "\"({%\\".indexOf(next) >= 0) {
                    arg.append((char) next);
                    i++;
                } else {
                    arg.append(c);
                }
            } else if ((next == null || WS.matcher(String.valueOf(next)).matches())
                && (inQuotes || inCurly || inPercents) && prev != '\\') {
                if (c == '"' && inQuotes) {
                    inQuotes = false;
                    arg.append(c);
                    // Quoted and percent tokens go straight into args and bypass finishArg, so
                    // they never undergo shortcut, slot_N or null handling.
                    args.add(arg.toString());
                    arg.setLength(0);
                } else if (c == '%' && inPercents) {
                    inPercents = false;
                    arg.append(c);
                    args.add(arg.toString());
                    arg.setLength(0);
                } else if (c == '}' && inCurly) {
                    inCurly = false;
                    String expression = arg.toString();
                    // Shortcuts are substituted on word boundaries inside the expression before
                    // evaluation, and the evaluated text then goes through finishArg like any
                    // plain token.
                    for (Shortcut shortcut : shortcuts) {
                        expression = expression.replaceAll("(\\b)" + shortcut.name() + "(\\b)",
                            Matcher.quoteReplacement(shortcut.value()));
                    }
                    String evaluated = Expressions.evaluate(expression);
                    finishArg(args, evaluated);
                    arg.setLength(0);
                } else if (c == '\\' && next != null && "\"({%\\".indexOf(next) >= 0) {
                    arg.append((char) next);
                    i++;
                } else {
                    arg.append(c);
                }
            } else if (c == '\\' && next != null && "\"({%\\".indexOf(next) >= 0) {
                arg.append((char) next);
                i++;
            } else {
                arg.append(c);
            }
            // Flushes a token that runs to end of input, including an unterminated wrapper such as
            // a quote never closed; if a wrapper closed on the last character, the token is
            // already empty.
            if (i + 1 == input.length() && arg.length() > 0) {
                finishArg(args, arg.toString());
                arg.setLength(0);
            }
        }
        return args;
    }

    /** Adds a finished token: shortcut expansion, slot_N, null, or the plain token. */
    private void finishArg(List<Object> args, String arg) {
        Optional<Shortcut> shortcut = shortcuts.stream().filter(s -> s.name().equals(arg)).findFirst();
        if (shortcut.isPresent()) {
            args.addAll(getArgs(shortcut.get().value()));
            return;
        }
        Matcher slotMatch = Pattern.compile("slot_(\\d+)").matcher(arg);
        if (slotMatch.find()) {
            JsonObject slot = new JsonObject();
            slot.addProperty("slot", Integer.parseInt(slotMatch.group(1)));
            args.add(slot);
            return;
        }
        if (arg.equals("null")) {
            args.add(null);
        } else if (!arg.isEmpty()) {
            args.add(arg);
        }
    }

    /**
     * Splits a multiline block into its top-level words and the bodies of its
     * top-level parenthesised or braced groups.
     */
    List<Object> getMultiline(String input) {
        List<Object> result = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inQuote = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '"' && (i == 0 || input.charAt(i - 1) != '\\')) inQuote = !inQuote;
            if (!inQuote) {
                if (c == '(' || c == '{') {
                    if (depth == 0) start = i;
                    depth++;
                } else if (c == ')' || c == '}') {
                    depth--;
                    if (depth == 0) result.add(input.substring(start + 1, i));
                } else if (depth == 0 && !WS.matcher(String.valueOf(c)).matches()) {
                    int end = i;
                    while (end < input.length() && !WS.matcher(String.valueOf(input.charAt(end))).matches()) {
                        end++;
                    }
                    result.add(input.substring(i, end));
                    // Setting i to the whitespace after the word lets the loop increment move past
                    // it.
                    i = end;
                }
            }
        }
        return result;
    }

    /** Maps an operator alias onto its option name, upper-cased; throws on an unknown operator. */
    static String validOperator(String operator) {
        // For example, "+=" maps to "increment" and is returned as "INCREMENT". A name that is
        // already an option, such as "Set" or "unset", passes through and is upper-cased, because
        // membership is tested in lower case.
        String mapped = switch (operator) {
            case "=" -> "set";
            case "*=", "mult" -> "multiply";
            case "/=", "//=", "div" -> "divide";
            case "+=", "inc" -> "increment";
            case "-=", "dec" -> "decrement";
            case "&=" -> "bitwise and";
            case "|=" -> "bitwise or";
            case "^=" -> "bitwise xor";
            case "<<=", "shl" -> "left shift";
            case ">>=", "shr" -> "arithmetic right shift";
            case ">>>=", "lshr" -> "logical right shift";
            default -> operator;
        };
        if (!List.of("increment", "decrement", "set", "multiply", "divide", "unset",
            "bitwise and", "bitwise or", "bitwise xor", "left shift", "arithmetic right shift",
            "logical right shift").contains(mapped.toLowerCase(Locale.ROOT))) {
            throw new TemplatedError("Unknown operator " + operator + " on line {line}");
        }
        return mapped.toUpperCase(Locale.ROOT);
    }

    /** Maps a comparator alias onto its option name; throws on an unknown comparator. */
    static String validComparator(String comparator) {
        // The switch sees the lower-cased text, but the default returns the original spelling, so
        // a long-form name must match exactly: "Less Than" passes and "less than" throws.
        String mapped = switch (comparator.toLowerCase(Locale.ROOT)) {
            case "=", "==", "equal" -> "EQUAL";
            case "<" -> "Less Than";
            case "<=", "=<" -> "Less Than or Equal";
            case ">" -> "Greater Than";
            case ">=", "=>" -> "Greater Than or Equal";
            default -> comparator;
        };
        if (!List.of("EQUAL", "Less Than", "Less Than or Equal", "Greater Than", "Greater Than or Equal").contains(mapped)) {
            throw new TemplatedError("Unknown comparator " + comparator + " on line {line}");
        }
        return mapped;
    }

    /** Splits on top-level commas (preserves a trailing empty token). */
    static List<String> splitOutsideBrackets(String input) {
        // Only braces are counted, so commas inside parentheses or quotes still split. "a, {b, c},
        // d" gives "a", " {b, c}" and " d", and "a," gives "a" and "". Callers trim the parts and
        // skip empty ones.
        List<String> result = new ArrayList<>();
        int start = 0;
        int brackets = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '{') brackets++;
            else if (c == '}') brackets--;
            else if (c == ',' && brackets == 0) {
                result.add(input.substring(start, i));
                start = i + 1;
            }
        }
        result.add(input.substring(start));
        return result;
    }

    // ---------------------------------------------------------------- components

    private ActionDefinition actionDefinition(String type) {
        // Action ids are tried first; anything else is passed to the conditions registry's
        // require.
        return data.actions().byId(type).orElseGet(() -> data.conditions().require(type));
    }

    /** Maps parsed args onto the definition's parameters, building one action or condition component. */
    private JsonObject componentFunc(List<Object> args, HtslSyntax.Entry entry, ActionDefinition menu) {
        if ("Go to House Spawn".equals(menu.displayName())) {
            throw new TemplatedError("Hypixel has deprecated houseSpawn. You cannot use this action on line {line}");
        }
        List<String> params = new ArrayList<>(entry.params());
        JsonObject component = new JsonObject();
        component.addProperty("type", entry.type());

        if (List.of("CHANGE_VARIABLE", "VARIABLE_REQUIREMENT").contains(entry.type())) {
            // Variable actions and conditions gain a leading holder argument chosen from the
            // entry's from keyword: teamstat and teamvar give Team, names starting with global
            // give Global, and anything else, including a null from, gives Player.
            params.add(0, "holder");
            String from = entry.from() == null ? "" : entry.from();
            if (List.of("teamstat", "teamvar").contains(from)) {
                args.add(0, "Team");
            } else {
                args.add(0, from.startsWith("global") ? "Global" : "Player");
            }
            // Stat forms such as stat, globalstat and teamstat get an unquoted amount at index 3
            // and one extra trailing parameter: automatic_unset set to "true" for changes, or
            // fallback_value set to "0L" for requirements.
            if (from.endsWith("stat")) {
                if (args.size() > 3 && args.get(3) instanceof String amount
                    && (amount.startsWith("\"") && amount.endsWith("\""))) {
                    args.set(3, amount.substring(1, amount.length() - 1));
                }
                params.add(entry.type().equals("CHANGE_VARIABLE") ? "automatic_unset" : "fallback_value");
                args.add(entry.type().equals("CHANGE_VARIABLE") ? "true" : "0L");
            }
            if (args.size() > 1 && args.get(1) instanceof String variable
                && (variable.startsWith("\"") && variable.endsWith("\""))) {
                args.set(1, variable.substring(1, variable.length() - 1));
            }
            // The key is checked after its quotes are removed, so the 16-character limit applies
            // to the bare name.
            if (args.size() > 1 && args.get(1) instanceof String longVariable && longVariable.length() > 16) {
                throw new TemplatedError("Variable key " + longVariable
                    + " is too long on line {line}. The limit is 16 characters");
            }
        }

        for (int j = 0; j < params.size(); j++) {
            String paramId = params.get(j);
            Object value = j < args.size() ? args.get(j) : null;
            // Missing, null and empty values leave the parameter out of the component entirely.
            if (value == null || "".equals(value)) continue;
            // A missing id means the syntax table and the registry disagree.
            ParamDefinition param = menu.param(paramId).orElseThrow(() -> new TemplatedError(
                "registry drift: '" + menu.id() + "' has no parameter '" + paramId + "' (line {line})"));
            String widget = param.widget().jsonName();
            // Surrounding quotes are removed from every string except the parameter named value,
            // which keeps them.
            if (value instanceof String s && (s.startsWith("\"") && s.endsWith("\"") && !paramId.equals("value"))) {
                value = s.substring(1, s.length() - 1);
            }
            // Operator and comparator selects are recognised by their option lists containing
            // Increment or Less Than, and their values are normalised by the validators.
            if (widget.equals("static_option_select") && param.options().contains("Increment")) {
                value = validOperator((String) value);
            }
            if (widget.equals("static_option_select") && param.options().contains("Less Than")) {
                value = validComparator((String) value);
            }
            if (widget.equals("location")) {
                // Spaces become underscores, so a quoted "Custom Coordinates" becomes
                // custom_coordinates, which takes the next argument, such as "1 2 3", as its
                // coords.
                String normalized = ((String) value).toLowerCase(Locale.ROOT).replaceAll(" +", "_");
                if (!List.of("house_spawn", "current_location", "invokers_location", "custom_coordinates", "house_spawn_location").contains(normalized)) {
                    throw new TemplatedError("Invalid location " + value + " on line {line}");
                }
                JsonObject location = new JsonObject();
                if (normalized.equals("custom_coordinates")) {
                    // The coordinates are the next argument, which is consumed here.
                    String coords = String.valueOf(args.get(j + 1));
                    if (coords.startsWith("\"") && coords.endsWith("\"")) coords = coords.substring(1, coords.length() - 1);
                    location.addProperty("type", "custom_coordinates");
                    location.addProperty("coords", coords);
                    // Removing the consumed argument keeps later parameters aligned with their
                    // arguments.
                    args.remove(j + 1);
                } else if (normalized.equals("house_spawn")) {
                    location.addProperty("type", "house_spawn_location");
                } else {
                    location.addProperty("type", normalized);
                }
                value = location;
            }
            if (widget.equals("toggle")) {
                // Only the strings "or" and "true" give true; any other value gives false.
                value = List.of("or", "true").contains(value);
            }
            if (widget.equals("item")) {
                if (value instanceof JsonObject slotRef) {
                    // A slot_N object is marked as a click slot in place.
                    slotRef.addProperty("type", "clickSlot");
                } else {
                    String name = (String) value;
                    JsonObject item;
                    if (name.startsWith("{")) {
                        // Inline SNBT is carried as a marker property.
                        item = new JsonObject();
                        item.addProperty("__anvilInlineSnbt", name);
                    } else {
                        // Named items are looked up relative to the entry file's directory and
                        // must exist.
                        item = items.read(path, name).orElseThrow(() ->
                            new TemplatedError("Unknown item " + name + " on line {line}"));
                    }
                    item.addProperty("type", "customItem");
                    value = item;
                }
            }
            if (widget.equals("conditions")) {
                // Condition and subaction bodies come from getMultiline group text and are
                // compiled recursively into arrays.
                value = compileConditions((String) value);
            }
            if (widget.equals("subactions")) {
                value = compileSubactions((String) value);
            }
            // Non-string values keep their JSON type.
            if (value instanceof Boolean bool) {
                component.addProperty(paramId, bool);
            } else if (value instanceof JsonObject object) {
                component.add(paramId, object);
            } else if (value instanceof JsonArray array) {
                component.add(paramId, array);
            } else {
                // By this point any value that is not a Boolean, object or array is a string.
                component.addProperty(paramId, (String) value);
            }
        }
        return component;
    }

    // Parts are split on top-level commas and each is tokenised. A leading ! on the keyword sets
    // inverted to true on the component. Empty parts, such as one left by a trailing comma, are
    // skipped, and an unknown keyword reports the whole block.
    private JsonArray compileConditions(String conditionsBlock) {
        JsonArray conditionList = new JsonArray();
        for (String part : splitOutsideBrackets(conditionsBlock)) {
            List<Object> conditionArgs;
            try {
                conditionArgs = getArgs(part.trim());
            } catch (Expressions.ExpressionException e) {
                throw new TemplatedError("Something went wrong with expression evaluation on line {line}");
            }
            if (conditionArgs.isEmpty()) continue;
            boolean inverted = false;
            // A `!` prefix on the keyword inverts the condition.
            if (conditionArgs.get(0) instanceof String first && first.startsWith("!")) {
                inverted = true;
                conditionArgs.set(0, first.substring(1));
            }
            Object keywordRaw = conditionArgs.remove(0);
            String keyword = keywordRaw instanceof String s ? s : null;
            if (keyword == null || keyword.isEmpty()) continue;
            var entry = syntax.conditions().get(keyword);
            if (entry == null) {
                throw new TemplatedError("Unknown condition " + conditionsBlock + " on line {line}");
            }
            // Conditions are always resolved through the conditions registry, unlike actions,
            // which fall back to it.
            JsonObject component = componentFunc(conditionArgs, entry, data.conditions().require(entry.type()));
            if (inverted) component.addProperty("inverted", true);
            conditionList.add(component);
        }
        return conditionList;
    }

    // The block is group text whose first line is the remainder of the line with the opening
    // brace. Each line's offset is its 1-based trueLine minus 1. For a body "\nchat a\n", the chat
    // line has trueLine 2 and offset 1, so its errors say {line-1}, and compile turns that into
    // the opening line plus one.
    private JsonArray compileSubactions(String block) {
        JsonArray subactions = new JsonArray();
        // Only the first context of the re-entered block is compiled.
        JsonArray actionList = preProcess(List.of(block.split("\n", -1)), new ArrayList<>());
        JsonArray lines = actionList.get(0).getAsJsonObject().getAsJsonArray("actionList");
        for (int i = 0; i < lines.size(); i++) {
            JsonObject lineEntry = lines.get(i).getAsJsonObject();
            String line = lineEntry.get("line").getAsString();
            int offset = lineEntry.get("trueLine").getAsInt() - 1;
            List<Object> subargs;
            try {
                subargs = line.contains("\n") ? getMultiline(line) : getArgs(line);
            } catch (Expressions.ExpressionException e) {
                throw new TemplatedError(
                    "Something went wrong with expression evaluation on line {line-" + offset + "}");
            }
            if (subargs.isEmpty()) continue;
            Object keywordRaw = subargs.remove(0);
            String keyword = keywordRaw instanceof String s ? s : null;
            if (keyword == null || keyword.isEmpty()) continue;
            var entry = syntax.actions().get(keyword);
            if (entry == null) {
                throw new TemplatedError("Unknown action " + keyword + " on line {line-" + offset + "}");
            }
            // Line tokens in a child message are shifted by this line's offset.
            try {
                subactions.add(componentFunc(subargs, entry, actionDefinition(entry.type())));
            } catch (TemplatedError e) {
                // Errors from a child component are re-based by this line's offset before
                // propagating, so deeper nesting adds up offsets.
                throw new TemplatedError(liftLineTokens(e.getMessage(), offset));
            }
        }
        return subactions;
    }

    /** Re-files a child message's {@code {line-N}} into the parent numbering by {@code offset}. */
    private static String liftLineTokens(String message, int offset) {
        Matcher matcher = LINE_TOKEN.matcher(message);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            int lifted = matcher.group(1) != null
                ? Integer.parseInt(matcher.group(1)) + offset : offset;
            matcher.appendReplacement(out, Matcher.quoteReplacement("{line-" + lifted + "}"));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
