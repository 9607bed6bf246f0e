/*
 * Shows an AnvilPanel scaled and centred inside a screen. The scale is recomputed on every render
 * so the panel's height fills 96% of the value from method_22683().method_4502(). Input positions
 * are converted to panel-local coordinates by dividing by scale and subtracting the origin. Each
 * event goes to the panel first and reaches super only when the panel does not take it.
 */
package dev.anvil.mod.ui.panel;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PanelPreviewScreen extends class_437 {
    private final AnvilPanel panel;
    /**
     * Set during render and reused by the input handlers until the next frame, so events use the
     * scale of the last frame drawn.
     */
    private float scale = 1f;

    PanelPreviewScreen(AnvilPanel panel) {
        super(class_2561.method_43470("Anvil Panel"));
        this.panel = panel;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private float computeScale(class_310 minecraft) {
        // Example: a value of 1000 with a HEIGHT of 480 gives 1000 × 0.96 / 480 = 2.
        return minecraft.method_22683().method_4502() * 0.96f / AnvilPanel.HEIGHT;
    }

    /**
     * Besides returning the origin, this sets the panel width to the scaled screen width minus 40,
     * capped at MAX_WIDTH. Because of that, every conversion also keeps the width in sync.
     */
    private float originX() {
        panel.setWidth(Math.min(AnvilPanel.MAX_WIDTH,
                field_22789 / scale - 40f));
        return (field_22789 / scale - panel.width()) / 2f;
    }

    private float originY() {
        return (field_22790 / scale - AnvilPanel.HEIGHT) / 2f;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Must run before originX and originY, which both divide by scale.
        scale = computeScale(class_310.method_1551());
        graphics.method_51448().pushMatrix();
        graphics.method_51448().scale(scale, scale);
        // The translate is applied after the scale, so the origin is given in panel units.
        graphics.method_51448().translate(originX(), originY());
        panel.render(graphics, mouseX / scale - originX(), mouseY / scale - originY());
        graphics.method_51448().popMatrix();
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        float lx = (float) event.comp_4798() / scale - originX();
        float ly = (float) event.comp_4799() / scale - originY();
        // Button 0 goes to mousePressed and button 1 goes to mouseRightClicked.
        if (event.method_74245() == 0 && panel.mousePressed(lx, ly)) {
            return true;
        }
        if (event.method_74245() == 1 && panel.mouseRightClicked(lx, ly)) {
            return true;
        }
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (event.method_74245() == 0 && panel.mouseReleased(
                (float) event.comp_4798() / scale - originX(), (float) event.comp_4799() / scale - originY())) {
            return true;
        }
        return super.method_25406(event);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Only comp_4795 of the event is passed to the panel.
        if (panel.keyPressed(event.comp_4795())) {
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        if (panel.charTyped(event.method_74226())) {
            return true;
        }
        return super.method_25400(event);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical scroll amount is forwarded.
        if (panel.mouseScrolled(
                (float) mouseX / scale - originX(), (float) mouseY / scale - originY(), scrollY)) {
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

}
