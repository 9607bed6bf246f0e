/*
 * Builds a navigable tree of the .htsl and .json files under the game directory's anvil/imports
 * folder, and keeps per-panel state in anvil/panel.json: favorites, expanded folders and a manual
 * child order per folder. The constructor loads that state before the first rescan, because
 * scanDir reads the stored order while it builds each level. The rename, delete, move and reorder
 * operations change the disk first. They then carry the id-keyed sets and the order map over to
 * the new paths, save the metadata, and rescan so that nodes matches the disk again. Checks that
 * read a JSON file's contents are cached by id and modification time, and rescan clears those
 * caches.
 */
package dev.anvil.mod.ui.panel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.anvil.mod.menu.MenuSnapshots;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The file panel: the {@code imports/} tree made navigable —
 * nested folders, per-directory manual ORDER, favorites, expansion state.
 *
 * Metadata lives OUTSIDE the workspace, in {@code anvil/panel.json}
 * (favorites, expanded folders, per-folder child order). The order map is
 * keyed by folder path and lists the child entry names in display order.
 */
public final class PanelWorkspace {
    private static final Logger LOGGER = LoggerFactory.getLogger("Anvil/Panel");
    /**
     * Pretty printing keeps panel.json readable by hand; the same instance also parses the
     * imported JSON files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** A tree node. Ids are paths relative to {@code imports/}, "/"-separated. */
    public sealed interface Node permits Folder, File {}

    /**
     * Children are already in display order; id is the full relative path and name is its last
     * segment.
     */
    public record Folder(String id, String name, List<Node> children) implements Node {}

    /**
     * name is the base without extension, ext comes from extensionOf, modifiedMs stays 0 if the
     * time could not be read, and topFolder is the first-level folder name (empty for files
     * directly in imports/).
     */
    public record File(String id, String name, String ext, long modifiedMs, String topFolder) implements Node {}

    private static final String ILLEGAL_NAME_CHARS = "/\\:*?\"<>|";

    /**
     * Replaced as a whole on each rescan; it stays an empty list after a failed scan.
     */
    private List<Node> nodes = List.of();
    /**
     * Keyed by "id:modifiedMs", so a file saved with a new timestamp misses the cache and is read
     * again.
     */
    private final Map<String, class_1799> itemIcons = new HashMap<>();
    private final Set<String> favs = new HashSet<>();
    private final Set<String> expanded = new HashSet<>();
    /**
     * Keys are folder ids ("" for the imports root) and values are on-disk entry names with
     * extension, as produced by entryName.
     */
    private final Map<String, List<String>> order = new HashMap<>();

    public PanelWorkspace() {
        // Must run before rescan, since scanDir looks up order while building the tree.
        loadMetadata();
        rescan();
    }

    public static Path root() {
        return FabricLoader.getInstance().getGameDir().resolve("anvil").resolve("imports");
    }

    private static Path metadataFile() {
        return FabricLoader.getInstance().getGameDir().resolve("anvil").resolve("panel.json");
    }

    public List<Node> nodes() {
        return nodes;
    }

    /** Rebuild the tree from disk, honoring the stored per-folder order. */
    public void rescan() {
        // Both caches are emptied so entries for deleted or changed files do not pile up between
        // scans.
        itemIcons.clear();
        legacyItems.clear();
        try {
            // Creating the root first lets the very first scan succeed on a fresh game directory;
            // the scan starts with an empty prefix and no top folder.
            Files.createDirectories(root());
            nodes = scanDir(root(), "", "");
        } catch (IOException e) {
            LOGGER.warn("imports scan failed", e);
            nodes = List.of();
        }
    }

    /**
     * One directory level: folders first, files after, each group by name
     * (the default initial order) — then the stored manual order is applied
     * as prefix slots. New or unknown entries simply fall to the end.
     */
    private List<Node> scanDir(Path dir, String relPrefix, String topFolder) throws IOException {
        // relPrefix ends in "/" below the root, so the slash is dropped to get the order key, e.g.
        // "a/b/" becomes "a/b".
        String dirId = relPrefix.isEmpty() ? "" : relPrefix.substring(0, relPrefix.length() - 1);
        List<Folder> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        try (Stream<Path> entries = Files.list(dir)) {
            for (Path entry : entries.toList()) {
                String fileName = entry.getFileName().toString();
                if (Files.isDirectory(entry)) {
                    // Dot-folders and any folder named "trash", at any depth, are left out of the
                    // tree.
                    if (fileName.startsWith(".") || fileName.equals("trash")) {
                        continue;
                    }
                    String id = relPrefix + fileName;
                    // The top folder is set once at the first level and passed down unchanged, so
                    // a file in "a/b/c" gets topFolder "a".
                    String top = topFolder.isEmpty() ? fileName : topFolder;
                    folders.add(new Folder(id, fileName, scanDir(entry, id + "/", top)));
                } else {
                    String ext = extensionOf(fileName);
                    if (ext == null) {
                        continue; // files with other extensions are not listed
                    }
                    // Strips ".ext" from the name: "x.json" has length 6 and ext length 4, giving
                    // substring(0, 1) = "x".
                    String base = fileName.substring(0, fileName.length() - ext.length() - 1);
                    long modified = 0;
                    try {
                        modified = Files.getLastModifiedTime(entry).toMillis();
                    } catch (IOException ignored) {}
                    files.add(new File(relPrefix + fileName, base, ext, modified, topFolder));
                }
            }
        }
        // Case-insensitive by name; for files that is the base name, so "B.htsl" sorts after
        // "a.json".
        folders.sort(Comparator.comparing(f -> f.name().toLowerCase()));
        files.sort(Comparator.comparing(f -> f.name().toLowerCase()));
        List<Node> defaults = new ArrayList<>(folders.size() + files.size());
        defaults.addAll(folders);
        defaults.addAll(files);

        List<String> wanted = order.get(dirId);
        if (wanted == null || wanted.isEmpty()) {
            return defaults;
        }
        List<Node> arranged = new ArrayList<>(defaults.size());
        for (String name : wanted) {
            // Stored names that no longer exist on disk match nothing and are skipped. Example:
            // defaults [docs, a.json, b.json] with wanted [b.json, gone.json] gives [b.json], then
            // docs and a.json appended.
            for (int i = 0; i < defaults.size(); i++) {
                if (entryName(defaults.get(i)).equals(name)) {
                    arranged.add(defaults.remove(i));
                    break;
                }
            }
        }
        arranged.addAll(defaults); // entries not in the stored order follow in default order
        return arranged;
    }

    public static String entryName(Node node) {
        // Rebuilds the on-disk name, which is the form the order lists store.
        return node instanceof Folder f ? f.name() : ((File) node).name() + "." + ((File) node).ext();
    }

    public static String parentOf(String id) {
        int slash = id.lastIndexOf('/');
        // "a/b/c.json" gives "a/b"; a top-level id gives "", the root's order key.
        return slash < 0 ? "" : id.substring(0, slash);
    }

    public static String nameOf(String id) {
        int slash = id.lastIndexOf('/');
        return slash < 0 ? id : id.substring(slash + 1);
    }

    private static String extensionOf(String fileName) {
        // Matching is case-sensitive, so a ".JSON" file is not listed.
        if (fileName.endsWith(".htsl")) return "htsl";
        if (fileName.endsWith(".json")) return "json";
        return null;
    }

    public boolean isFolderId(String id) {
        // Checks the disk, not the built tree.
        return Files.isDirectory(root().resolve(id));
    }

    public List<File> allFiles() {
        // Flattens the current tree depth-first in display order.
        List<File> out = new ArrayList<>();
        collectFiles(nodes, out);
        return out;
    }

    private void collectFiles(List<Node> from, List<File> out) {
        for (Node node : from) {
            if (node instanceof Folder f) {
                collectFiles(f.children(), out);
            } else {
                out.add((File) node);
            }
        }
    }

    public boolean isLegacyItem(File file) {
        // A file is legacy when its JSON object has a primitive "item" and its "format" is either
        // absent or does not start with "anvil-item-components".
        if (!file.ext().equals("json")) return false;
        String key = file.id() + ":" + file.modifiedMs();
        Boolean cached = legacyItems.get(key);
        if (cached != null) return cached;
        boolean legacy = false;
        // Unreadable or unparsable files count as not legacy, and that answer is cached like any
        // other.
        try {
            JsonObject root = GSON.fromJson(java.nio.file.Files.readString(root().resolve(file.id()), java.nio.charset.StandardCharsets.UTF_8), JsonObject.class);
            legacy = root != null
                && root.has("item") && root.get("item").isJsonPrimitive()
                && (!root.has("format") || !root.get("format").getAsString().startsWith("anvil-item-components"));
        } catch (Exception ignored) {}
        legacyItems.put(key, legacy);
        return legacy;
    }

    private final Map<String, Boolean> legacyItems = new HashMap<>();

    /**
     * Only files whose format starts with "anvil-item-components" and that carry an "snbt" string
     * are decoded; anything else, or any failure, yields field_8037, which is cached as well.
     */
    public class_1799 itemIconFor(File file) {
        String key = file.id() + ":" + file.modifiedMs();
        class_1799 cached = itemIcons.get(key);
        if (cached != null) return cached;
        class_1799 stack = class_1799.field_8037;
        try {
            JsonObject root = GSON.fromJson(java.nio.file.Files.readString(root().resolve(file.id()), java.nio.charset.StandardCharsets.UTF_8), JsonObject.class);
            if (root != null && root.has("format") && root.get("format").getAsString().startsWith("anvil-item-components") && root.has("snbt")) {
                // requireNonNullElse keeps the default stack when stackFromSnbt returns null.
                stack = java.util.Objects.requireNonNullElse(MenuSnapshots.stackFromSnbt(root.get("snbt").getAsString(), MenuSnapshots.registries()), stack);
            }
        } catch (Exception ignored) {}
        itemIcons.put(key, stack);
        return stack;
    }

    public List<String> topFolders() {
        // Top-level folder names, in display order.
        return nodes.stream().filter(n -> n instanceof Folder).map(n -> ((Folder) n).name()).toList();
    }

    public int fileCount() {
        return allFiles().size();
    }

    public int folderCount() {
        return countFolders(nodes);
    }

    private int countFolders(List<Node> from) {
        int n = 0;
        for (Node node : from) {
            if (node instanceof Folder f) {
                // Counts nested folders too: a folder with two subfolders adds 3.
                n += 1 + countFolders(f.children());
            }
        }
        return n;
    }

    /** The CURRENT order of a directory's entries (applying any stored order). */
    public List<String> displayNames(String dirId) {
        // Reads the tree from the last rescan, not the disk; an unknown dirId yields an empty
        // list.
        List<Node> children = childrenOf(dirId);
        List<String> names = new ArrayList<>(children.size());
        for (Node n : children) names.add(entryName(n));
        return names;
    }

    private List<Node> childrenOf(String dirId) {
        if (dirId.isEmpty()) return nodes;
        Folder folder = findFolder(nodes, dirId);
        return folder == null ? List.of() : folder.children();
    }

    private Folder findFolder(List<Node> from, String id) {
        for (Node node : from) {
            if (node instanceof Folder f) {
                if (f.id().equals(id)) return f;
                // Descends only into the folder whose id plus "/" prefixes the target, so "a/b"
                // checks "a" and then its children. The slash keeps "ab" from matching inside "a".
                if (id.startsWith(f.id() + "/")) {
                    return findFolder(f.children(), id);
                }
            }
        }
        return null;
    }

    // --- file operations: all return null on success or an error message ---

    /** Rename keeps the extension of files (only the BASE name is editable). */
    public String rename(String id, String newBaseName) {
        String name = newBaseName == null ? "" : newBaseName.strip();
        if (name.isEmpty()) return "name is empty";
        for (char bad : ILLEGAL_NAME_CHARS.toCharArray()) {
            if (name.indexOf(bad) >= 0) return "name cannot contain " + bad;
        }
        Path source = root().resolve(id);
        boolean isFolder = Files.isDirectory(source);
        if (!isFolder && !Files.isRegularFile(source)) return "file is gone — refresh";
        String oldEntryName = nameOf(id);
        // A file keeps the suffix from the last dot of its old name: "old.json" renamed to "new"
        // becomes "new.json". A folder takes the name as given.
        String newEntryName = isFolder ? name : name + oldEntryName.substring(oldEntryName.lastIndexOf('.'));
        Path target = source.resolveSibling(newEntryName);
        if (Files.exists(target)) return newEntryName + " already exists";
        try {
            Files.move(source, target);
        } catch (IOException e) {
            return "rename failed: " + e.getMessage();
        }
        String parent = parentOf(id);
        String newId = parent.isEmpty() ? newEntryName : parent + "/" + newEntryName;
        // The parent's order slot and the id-keyed state are updated before saving, so the
        // following rescan places the entry where the old name stood.
        renameInOrder(parent, oldEntryName, newEntryName);
        rewriteIds(id, newId, isFolder);
        saveMetadata();
        rescan();
        return null;
    }

    /** Duplicates next to the original as "name_copy.ext" (_copy2… on collision). */
    public String duplicate(String id) {
        // Picks the first free name: "x.json", then "x_copy.json", then "x_copy2.json",
        // "x_copy3.json" and so on (counter is post-incremented).
        Path source = root().resolve(id);
        boolean isFolder = Files.isDirectory(source);
        if (!isFolder && !Files.isRegularFile(source)) return "file is gone — refresh";
        String fileName = nameOf(id);
        String base = isFolder ? fileName : fileName.substring(0, fileName.lastIndexOf('.'));
        String ext = isFolder ? "" : fileName.substring(fileName.lastIndexOf('.'));
        Path target = source.resolveSibling(base + "_copy" + ext);
        int counter = 2;
        while (Files.exists(target)) {
            target = source.resolveSibling(base + "_copy" + counter++ + ext);
        }
        try {
            if (isFolder) {
                copyRecursively(source, target);
            } else {
                Files.copy(source, target);
            }
        } catch (IOException e) {
            return "duplicate failed: " + e.getMessage();
        }
        // The order map is not touched, so the copy lands in default position, or at the end if
        // the folder has a stored order.
        rescan();
        return null;
    }

    private static void copyRecursively(Path from, Path to) throws IOException {
        // Files.walk yields the source itself first (dest is then to) and parents before children,
        // so directories exist before files are copied into them.
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : walk.toList()) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest);
                }
            }
        }
    }

    /** Deletes the entry by MOVING it to anvil/trash/ — recoverable by hand. */
    public String delete(String id) {
        Path source = root().resolve(id);
        if (!Files.exists(source)) return "already gone — refresh";
        // The trash folder sits beside imports/, so its contents never show in the tree.
        Path trash = FabricLoader.getInstance().getGameDir().resolve("anvil").resolve("trash");
        Path target = trash.resolve(source.getFileName().toString());
        try {
            Files.createDirectories(trash);
            if (Files.exists(target)) {
                // A name clash in the trash gets a millisecond-timestamp prefix.
                target = trash.resolve(System.currentTimeMillis() + "-" + source.getFileName());
            }
            Files.move(source, target);
        } catch (IOException e) {
            return "delete failed: " + e.getMessage();
        }
        // Checked on the target, since the source path no longer exists after the move.
        boolean wasFolder = Files.isDirectory(target);
        removeFromOrder(parentOf(id), nameOf(id));
        dropIds(id, wasFolder);
        saveMetadata();
        rescan();
        return null;
    }

    /**
     * Move an entry into another folder (drag onto a folder), optionally
     * placing it before a sibling. Expansion/favorite/order state follows
     * the new path, as with rename.
     */
    public String move(String id, String targetDirId, String beforeName) {
        String sourceParent = parentOf(id);
        String entryName = nameOf(id);
        // Rejects moving a folder into itself or a descendant: id "a" with target "a/b" is
        // refused. The "/" keeps "ab" from counting as inside "a".
        if (targetDirId.equals(id) || targetDirId.startsWith(id + "/")) {
            return "cannot move a folder into itself";
        }
        if (sourceParent.equals(targetDirId)) {
            // Within the same parent nothing moves on disk; only the stored order changes.
            reorder(targetDirId, entryName, beforeName); // same folder = reorder
            return null;
        }
        Path source = root().resolve(id);
        if (!Files.exists(source)) return "entry is gone — refresh";
        Path targetDir = targetDirId.isEmpty() ? root() : root().resolve(targetDirId);
        if (!Files.isDirectory(targetDir)) return "target folder is gone — refresh";
        Path target = targetDir.resolve(entryName);
        if (Files.exists(target)) return entryName + " already exists there";
        boolean isFolder = Files.isDirectory(source);
        try {
            Files.move(source, target);
        } catch (IOException e) {
            return "move failed: " + e.getMessage();
        }
        String newId = targetDirId.isEmpty() ? entryName : targetDirId + "/" + entryName;
        removeFromOrder(sourceParent, entryName);
        // A target order is created only if a position was requested or one already exists. It is
        // seeded from the pre-rescan tree, which does not yet list the moved entry. A beforeName
        // that is not found appends the entry.
        if (beforeName != null || order.containsKey(targetDirId)) {
            List<String> names = order.computeIfAbsent(targetDirId, p -> new ArrayList<>(displayNames(p)));
            names.remove(entryName);
            int at = beforeName == null ? names.size() : names.indexOf(beforeName);
            names.add(at < 0 ? names.size() : at, entryName);
        }
        // Returns null on success.
        rewriteIds(id, newId, isFolder);
        saveMetadata();
        rescan();
        return null;
    }

    /** Store a manual order for one directory: move the dragged name before the target. */
    public void reorder(String dirId, String draggedName, String beforeName) {
        if (draggedName.equals(beforeName)) return;
        List<String> names = order.computeIfAbsent(dirId, p -> new ArrayList<>(displayNames(p)));
        // An existing stored list can lack the dragged name, for instance after outside changes on
        // disk.
        if (!names.contains(draggedName)) {
            // Stored order is stale: reseed it from what is currently shown.
            names.clear();
            names.addAll(displayNames(dirId));
        }
        names.remove(draggedName);
        int at = beforeName == null ? names.size() : names.indexOf(beforeName);
        names.add(at < 0 ? names.size() : at, draggedName);
        saveMetadata();
        rescan();
    }

    private void renameInOrder(String dirId, String oldName, String newName) {
        List<String> names = order.get(dirId);
        if (names == null) return;
        int at = names.indexOf(oldName);
        // The renamed entry keeps its slot rather than dropping to the end.
        if (at >= 0) names.set(at, newName);
    }

    private void removeFromOrder(String dirId, String name) {
        List<String> names = order.get(dirId);
        if (names != null) names.remove(name);
    }

    /** A file/folder got a new path: carry its favorite + expansion + order over. */
    private void rewriteIds(String oldId, String newId, boolean isFolder) {
        // For folders, descendants are rewritten by prefix: renaming "a" to "z" turns "a/b" into
        // "z/b".
        rewriteSet(favs, oldId, newId, isFolder);
        rewriteSet(expanded, oldId, newId, isFolder);
        if (isFolder) {
            // order keys under the old folder path move with it
            for (String key : List.copyOf(order.keySet())) {
                if (key.equals(oldId) || key.startsWith(oldId + "/")) {
                    order.put(newId + key.substring(oldId.length()), order.remove(key));
                }
            }
        }
    }

    private static void rewriteSet(Set<String> ids, String oldId, String newId, boolean isFolder) {
        // Iterates a copy of the set since entries are removed and added during the loop.
        for (String id : List.copyOf(ids)) {
            if (id.equals(oldId)) {
                ids.remove(id);
                ids.add(newId);
            } else if (isFolder && id.startsWith(oldId + "/")) {
                ids.remove(id);
                ids.add(newId + id.substring(oldId.length()));
            }
        }
    }

    private void dropIds(String id, boolean isFolder) {
        // A deleted folder also drops every id beneath it, and its order keys below.
        favs.removeIf(f -> f.equals(id) || (isFolder && f.startsWith(id + "/")));
        expanded.removeIf(e -> e.equals(id) || (isFolder && e.startsWith(id + "/")));
        if (isFolder) order.keySet().removeIf(k -> k.equals(id) || k.startsWith(id + "/"));
    }

    // --- favorites & expansion ---

    public boolean isFav(String id) {
        return favs.contains(id);
    }

    public void toggleFav(String id) {
        // remove returns false when the id was absent, in which case it is added.
        if (!favs.remove(id)) favs.add(id);
        saveMetadata();
    }

    public boolean isExpanded(String id) {
        return expanded.contains(id);
    }

    public void toggleExpanded(String id) {
        if (!expanded.remove(id)) expanded.add(id);
        saveMetadata();
    }

    // --- persistence ---

    private void loadMetadata() {
        Path file = metadataFile();
        // With no file, all state starts empty.
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            readInto(root, "favs", favs);
            readInto(root, "expanded", expanded);
            if (root != null && root.has("order")) {
                JsonObject orderObject = root.getAsJsonObject("order");
                for (String key : orderObject.keySet()) {
                    List<String> names = new ArrayList<>();
                    // A non-array value or non-string element throws; the catch below logs it, and
                    // whatever was read before that point stays loaded.
                    for (JsonElement e : orderObject.getAsJsonArray(key)) names.add(e.getAsString());
                    order.put(key, names);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("panel.json unreadable — starting fresh", e);
        }
    }

    /**
     * Copies a JSON string array under key into target; a null root or missing key leaves target
     * unchanged.
     */
    private static void readInto(JsonObject root, String key, Set<String> target) {
        if (root == null || !root.has(key)) return;
        for (JsonElement e : root.getAsJsonArray(key)) target.add(e.getAsString());
    }

    private void saveMetadata() {
        // The whole state is written each time; a failed write is only logged and the in-memory
        // state stays as it is.
        JsonObject root = new JsonObject();
        root.add("favs", toArray(favs));
        root.add("expanded", toArray(expanded));
        JsonObject orderObject = new JsonObject();
        for (Map.Entry<String, List<String>> entry : order.entrySet()) {
            JsonArray names = new JsonArray();
            entry.getValue().forEach(names::add);
            orderObject.add(entry.getKey(), names);
        }
        root.add("order", orderObject);
        try {
            Files.createDirectories(metadataFile().getParent());
            Files.writeString(metadataFile(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("panel.json write failed", e);
        }
    }

    private static JsonArray toArray(Set<String> values) {
        JsonArray array = new JsonArray();
        // Sorting keeps the file content stable regardless of HashSet iteration order.
        values.stream().sorted().forEach(array::add);
        return array;
    }
}
