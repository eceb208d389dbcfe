/*
 * Decides visibility and enablement of the game controls from a GameState; each method returns
 * false for a null state.
 */
package cloud.tellevel.durak.ui;

import cloud.tellevel.durak.model.GameState;

public final class UiState {
    private UiState() {}

    public static boolean startVisible(GameState state) {
        // Start is shown only to the host while waiting for an opponent.
        return state != null && state.isHost() && state.isWaiting();
    }

    public static boolean startEnabled(GameState state) {
        return state != null && state.canStart;
    }

    /** Shown only when taking is allowed while defending. */
    public static boolean takeVisible(GameState state) {
        return state != null && state.canTake && "defend".equals(state.need);
    }

    public static boolean finishVisible(GameState state) {
        // Finish needs both the server flag and the add phase.
        return state != null && state.canFinish && "add".equals(state.need);
    }

    /**
     * A card can be tapped only when its hand index is legal.
     */
    public static boolean canTapCard(GameState state, int index) {
        return state != null && state.isLegal(index);
    }
}
