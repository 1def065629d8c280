/*
 * Plain bean for the card's state: activation, used and total slot counts, the slot in use, a
 * queen flag and a preload status; setters store values unchecked.
 */
package com.lanbemex.duosim3;

public class CardInfo {
    private boolean activated;
    private int usedSlot;
    private int totalSlot;
    /**
     * Starts at -1, so "no slot set yet" is told apart from slot 0, while the other ints start at
     * 0.
     */
    private int currentUsedSlot = -1;
    private boolean queen;
    private int preloadStatus;

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public int getUsedSlot() {
        return usedSlot;
    }

    public void setUsedSlot(int usedSlot) {
        this.usedSlot = usedSlot;
    }

    public int getTotalSlot() {
        return totalSlot;
    }

    public void setTotalSlot(int totalSlot) {
        this.totalSlot = totalSlot;
    }

    public int getCurrentUsedSlot() {
        return currentUsedSlot;
    }

    public void setCurrentUsedSlot(int currentUsedSlot) {
        this.currentUsedSlot = currentUsedSlot;
    }

    public boolean isQueen() {
        return queen;
    }

    public void setQueen(boolean queen) {
        this.queen = queen;
    }

    public void setPreloadStatus(int preloadStatus) {
        this.preloadStatus = preloadStatus;
    }
}
