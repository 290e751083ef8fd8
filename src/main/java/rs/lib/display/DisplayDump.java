/*
 * Writes a text picture of a display tree by walking it depth first: the public dump starts the
 * recursive one at depth 0 with one shared StringBuilder. Each call appends one line for its
 * object, then recurses into a container's children at one more depth.
 */
package rs.lib.display;

import rs.lib.text.TextField;

/**
 * Prints a display tree, one object a line, indented by depth.
 */
public class DisplayDump {

    public static String dump(DisplayObject root) {
        StringBuilder sb = new StringBuilder();
        dump(root, 0, sb);
        return sb.toString();
    }

    private static void dump(DisplayObject dob, int depth, StringBuilder sb) {
        // Two spaces per level, so depth 3 is indented by six spaces.
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(dob.getClass().getSimpleName());
        if (dob.name != null) {
            sb.append(" \"").append(dob.name).append("\"");
        }
        sb.append(" x=").append(dob.getX()).append(", y=").append(dob.getY());
        sb.append(", w=").append(dob.getWidth()).append(", h=").append(dob.getHeight());
        if (!dob.isVisible()) {
            sb.append(", hidden");
        }
        // Alpha is printed only when it is not 1.
        if (dob.getAlpha() != 1) {
            sb.append(", alpha=").append(dob.getAlpha());
        }
        if (dob instanceof TextField) {
            sb.append(", text=\"").append(((TextField) dob).getText()).append("\"");
        }
        sb.append("\n");
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer c = (DisplayObjectContainer) dob;
            // Children go in drawing order, so the topmost child comes last.
            for (int i = 0; i < c.children.size(); i++) {
                dump(c.children.get(i), depth + 1, sb);
            }
        }
    }
}
