package dev.anvil.core.housing;

import dev.anvil.core.actions.ActionRegistry;
import dev.anvil.core.actions.Widget;

import java.util.List;

/**
 * The assembled, cross-validated data model: every registry and catalog loaded
 * and checked once against the others so a dangling menu id, prompt id, or
 * slot-shift target is a load error rather than a silent runtime miss.
 */
public final class HousingData {
    private final ActionRegistry actions;
    private final ActionRegistry conditions;
    private final MenuCatalog menus;
    private final Procedures procedures;
    private final Prompts prompts;
    private final Denylist denylist;
    private final Sounds sounds;

    private HousingData(
        ActionRegistry actions,
        ActionRegistry conditions,
        MenuCatalog menus,
        Procedures procedures,
        Prompts prompts,
        Denylist denylist,
        Sounds sounds
    ) {
        this.actions = actions;
        this.conditions = conditions;
        this.menus = menus;
        this.procedures = procedures;
        this.prompts = prompts;
        this.denylist = denylist;
        this.sounds = sounds;
    }

    /** @throws HousingDataException if any resource is malformed or cross-references dangle. */
    public static HousingData load() {
        // Each loader rejects its own malformed input before any cross-reference is checked.
        HousingData data = new HousingData(
            ActionRegistry.load(ActionRegistry.Kind.ACTIONS),
            ActionRegistry.load(ActionRegistry.Kind.CONDITIONS),
            MenuCatalog.load(),
            Procedures.load(),
            Prompts.load(),
            Denylist.load(),
            Sounds.load());
        // Runs only once every registry exists, because each check reads across several of them.
        data.crossValidate();
        return data;
    }

    /**
     * Package-private. forValidation builds instances without calling it, leaving callers to
     * invoke it when needed.
     */
    void crossValidate() {
        // Context entries must land somewhere real, and any prompt/step they name must exist.
        for (ContextEntry entry : procedures.contextEntries().values()) {
            // ContextEntry already guarantees landsIn is non-blank, so only its existence is
            // checked here.
            if (menus.byId(entry.landsIn()).isEmpty()) {
                throw new HousingDataException(
                    "context '" + entry.id() + "' lands in unknown menu '" + entry.landsIn() + "'");
            }
            // The recovery prompt is optional and is checked only when set.
            if (entry.recoveryPromptId() != null && prompts.byId(entry.recoveryPromptId()).isEmpty()) {
                throw new HousingDataException(
                    "context '" + entry.id() + "' references unknown prompt '" + entry.recoveryPromptId() + "'");
            }
            for (ContextEntry.Step step : entry.steps()) {
                // Steps with a null menu are skipped rather than rejected.
                if (step.in() != null && menus.byId(step.in()).isEmpty()) {
                    throw new HousingDataException(
                        "context '" + entry.id() + "' step references unknown menu '" + step.in() + "'");
                }
            }
        }
        // Every widget kind must have a recipe.
        for (Widget widget : Widget.values()) {
            // Adding a Widget constant without a matching widgetWrites recipe fails the whole
            // load.
            if (!procedures.widgetWrites().containsKey(widget)) {
                throw new HousingDataException("widgetWrites has no recipe for " + widget);
            }
        }
        // Slot-shift targets must resolve against an actual registry entry and guard on a real param.
        for (SlotShift shift : procedures.slotShifts()) {
            for (String entryId : shift.appliesTo()) {
                boolean inActions = actions.byId(entryId).isPresent();
                boolean inConditions = conditions.byId(entryId).isPresent();
                // "actions" or "conditions" restricts resolution to that registry. Any other value
                // accepts an id found in either.
                boolean resolvable = switch (shift.registry()) {
                    case "actions" -> inActions;
                    case "conditions" -> inConditions;
                    default -> inActions || inConditions;
                };
                if (!resolvable) {
                    throw new HousingDataException(
                        "slot shift '" + shift.id() + "' references unknown entry '" + entryId + "'");
                }
                if (shift.whenParam() != null) {
                    // The param is searched in every registry holding the id, not only the named
                    // one. With registry "actions" and an id present in both registries, a param
                    // existing only on the condition still passes.
                    boolean paramExists = (inActions && actions.require(entryId).param(shift.whenParam()).isPresent())
                        || (inConditions && conditions.require(entryId).param(shift.whenParam()).isPresent());
                    if (!paramExists) {
                        throw new HousingDataException("slot shift '" + shift.id()
                            + "' condition references param '" + shift.whenParam() + "' missing on '" + entryId + "'");
                    }
                }
            }
        }
        // Item-pipeline and input wiring must resolve against real menus/prompts.
        if (menus.byId(procedures.itemPipeline().menuId()).isEmpty()) {
            throw new HousingDataException(
                "itemPipeline references unknown menu '" + procedures.itemPipeline().menuId() + "'");
        }
        // Both input targets are required, because a missing prompt or menu fails the load.
        if (prompts.byId(procedures.input().chatPromptId()).isEmpty()) {
            throw new HousingDataException(
                "input.chat references unknown prompt '" + procedures.input().chatPromptId() + "'");
        }
        if (menus.byId(procedures.input().settingMenuId()).isEmpty()) {
            throw new HousingDataException(
                "input.setting references unknown menu '" + procedures.input().settingMenuId() + "'");
        }
    }

    /**
     * Assemble with caller-supplied registries without cross-validating; sounds
     * are still loaded from resources.
     */
    static HousingData forValidation(
        ActionRegistry actions,
        ActionRegistry conditions,
        MenuCatalog menus,
        Procedures procedures,
        Prompts prompts,
        Denylist denylist
    ) {
        // Not cross-validated. Sounds.load still reads the classpath resource, so this still needs
        // resources present.
        return new HousingData(actions, conditions, menus, procedures, prompts, denylist, Sounds.load());
    }

    public ActionRegistry actions() {
        return actions;
    }

    public ActionRegistry conditions() {
        return conditions;
    }

    public MenuCatalog menus() {
        return menus;
    }

    public Procedures procedures() {
        return procedures;
    }

    public Prompts prompts() {
        return prompts;
    }

    public Sounds sounds() {
        return sounds;
    }

    public Denylist denylist() {
        return denylist;
    }

    /**
     * Returns every cataloged menu whose title pattern fully matches the plain
     * container title.
     */
    public List<CatalogMenu> menusForTitle(String titlePlain) {
        // Uses full matching, unlike the find-based Denylist checks. Several menus, or none, may
        // match.
        return menus.matchingTitle(titlePlain);
    }
}
