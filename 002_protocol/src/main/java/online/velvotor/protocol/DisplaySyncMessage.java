/*
 * Either a CLEAR with no display or an UPSERT carrying one definition; the factories pair each
 * action with its display value.
 */
package online.velvotor.protocol;

public record DisplaySyncMessage(Action action, DisplayDefinition display) {
    public enum Action {
        CLEAR,
        UPSERT
    }

    public static DisplaySyncMessage clear() {
        return new DisplaySyncMessage(Action.CLEAR, null);
    }

    public static DisplaySyncMessage upsert(DisplayDefinition display) {
        return new DisplaySyncMessage(Action.UPSERT, display);
    }
}
