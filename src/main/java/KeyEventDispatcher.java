/*
 * Turns pointer presses and releases into key presses and releases on MainCanvas.instance. Regions
 * are added with register to a list accessed under lock; dispatch hit-tests them, and matching
 * regions request their group as a key code through StatusFlags slots, which commit or rollback
 * turn into held, press and release states before a last pass calls pressKey or releaseKey. init
 * must run before dispatch, because it allocates the slot table that findSlot and removeSlot
 * index. Group 127 regions keep their own owner StatusFlags instead of a table slot;
 * updateElements turns flags into each region's enabled state, and resetAll clears slots and
 * regions.
 */
import java.util.Vector;

public class KeyEventDispatcher {

    /**
     * Canvas offset that is subtracted from pointer coordinates before list regions are tested;
     * set by syncOffsets or setOffset.
     */
    static int offsetX;
    static int offsetY;
    private final static Object lock = new Object();
    /**
     * Length of every region's flags and stateFlags arrays, so the slot index given to dispatch
     * must be below this value; with 1 it can only be 0.
     */
    private static int flagCount = 1;
    private static Vector elements;
    /**
     * Active slots sit packed in slots[0..slotCount); entries past slotCount are released objects
     * parked for reuse by findSlot.
     */
    private static StatusFlags[] slots;
    /**
     * Maps a group's slotIndexOf result to its position in slots, or -1 when the group has no
     * active slot.
     */
    private static int[] slotIndex;
    private static int slotCount;

    private KeyEventDispatcher() { //private constructor to enforce noninstantiability
    }

    public static void syncOffsets() {
        setOffset(MainCanvas.instance.getOffsetX(), MainCanvas.instance.getOffsetY());
    }

    public static void setOffset(int aX, int aY) {
        offsetX = aX;
        offsetY = aY;
    }

    /**
     * Adds a region only once; null or a region already in the list returns false and keeps its
     * old flag arrays. State arrays are allocated only for kind 1 regions.
     */
    public static boolean register(HitRegion aRegion) {
        boolean didRegister = false;
        if (aRegion != null) {
            synchronized (lock) {
                if (elements == null) {
                    elements = new Vector();
                }
                if (elements.indexOf(aRegion) < 0) {
                    elements.addElement(aRegion);
                    aRegion.flags = new boolean[flagCount];
                    if (aRegion.kind == 1) {
                        aRegion.stateFlags = new boolean[flagCount];
                    }
                    didRegister = true;
                }
            }
        }
        return didRegister;
    }

    /**
     * Group 0 drops the whole list without clearing the regions' arrays; other groups remove each
     * matching region and null its arrays. Removing at i shifts later regions down, so i and the
     * count step back to test the region that moved in. Returns how many were removed.
     */
    public static int unregisterType(byte aGroup) {
        int count = 0;
        if ((aGroup == 0) || (aGroup < 64 && aGroup >= -64) || (aGroup == 0) || (aGroup == 127)) {
            synchronized (lock) {
                if (elements != null) {
                    if (aGroup == 0) {
                        elements = null;
                    } else {
                        int elementCount = elements.size();
                        for (int i = 0; i < elementCount; i++) {
                            HitRegion e = (HitRegion) elements.elementAt(i);
                            if (e.group == aGroup) {
                                elements.removeElementAt(i);
                                e.flags = null;
                                e.stateFlags = null;
                                count++;
                                i--;
                                elementCount--;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    public static void init() {
        // Allocation happens once; calling init again only resyncs the offsets. The 128 entries
        // cover every index slotIndexOf can give, 1 to 127.
        if (slots == null) {
            slots = new StatusFlags[128];
            slotIndex = new int[128];
            for (int i = 0; i < 128; i++) {
                slotIndex[i] = -1;
            }
        }
        syncOffsets();
    }

    public static void dispatch(int aSlot, int aX, int aY, boolean aIsPress, boolean aSticky, HitRegion[] groups) {
        if (elements != null || groups != null) {
            // List regions are tested in canvas-relative coordinates; the groups array later gets
            // the offset added back, so it is tested in the raw coordinates.
            int x = aX - offsetX;
            int y = aY - offsetY;
            // Requests left from the previous dispatch are cleared on every active slot, so only
            // regions hit now can request keys.
            for (int i = 0; i < slotCount; i++) {
                StatusFlags slot = slots[i];
                slot.pressRequested = false;
                slot.releaseRequested = false;
            }

            boolean hasLayers = false;
            synchronized (lock) {
                if (elements != null) {
                    hasLayers = true;
                    int elementCount = elements.size();
                    for (int i = 0; i < elementCount; i++) {
                        HitRegion e = (HitRegion) elements.elementAt(i);
                        // Each region's flag for this slot is recomputed from scratch; on a
                        // release the latch of kind 1 regions is dropped as well.
                        e.flags[aSlot] = false;
                        if (!aIsPress) {
                            if (e.kind == 1) {
                                e.stateFlags[aSlot] = false;
                            }
                        }
                        hitTestElement(aSlot, x, y, aIsPress, aSticky, e, true);

                        // Group 127 owners are not in the slots table, so commitSlots and
                        // rollbackSlots never reach them; they are committed or rolled back here
                        // one region at a time, and updateElementFlags then folds the result into
                        // the region.
                        if (e.group == 127) {
                            if (e.changed) {
                                if (aIsPress) {
                                    commitSlot(aSlot, e.owner);
                                } else {
                                    rollbackSlot(aSlot, e.owner);
                                }
                                updateElementFlags(e);
                            }

                        }
                    }

                }

                if (groups != null) {
                    hasLayers = true;
                    int groupCount = groups.length;
                    x = x + offsetX;
                    y = y + offsetY;
                    for (int i = 0; i < groupCount; i++) {
                        HitRegion group = groups[i];
                        hitTestElement(aSlot, x, y, aIsPress, aSticky, group, false);
                    }

                }
            }
            // A release rolls back every slot whether or not any layer was tested.
            if (aIsPress) {
                if (hasLayers) {
                    commitSlots(aSlot);
                }
            } else {
                rollbackSlots(aSlot);
            }
            // Slots with a press request press their key code again each press dispatch. Slots
            // with a release request are released and removed. removeSlot moves the last slot
            // into position i, so i is stepped back to test it.
            for (int i = 0; i < slotCount; i++) {
                StatusFlags slot = slots[i];
                if (slot.pressRequested) {
                    MainCanvas.instance.pressKey(slot.keyCode);
                } else if (slot.releaseRequested) {
                    MainCanvas.instance.releaseKey(slot.keyCode);
                    removeSlot(slot.keyCode);
                    --i;
                }
            }

        }
    }

    /**
     * A press request raises pendingState by one, stopping at 127, and marks the region held; a
     * release request ends the change and turns an earlier held state into pendingActive.
     */
    private static void updateElementFlags(HitRegion aElement) {
        if (aElement.owner.pressRequested) {
            if (aElement.pendingState < 127) {
                ++aElement.pendingState;
            }
            aElement.pendingHeld = true;
            aElement.pendingActive = false;
        } else if (aElement.owner.releaseRequested) {
            aElement.changed = false;
            if (aElement.pendingHeld) {
                aElement.pendingActive = true;
                aElement.pendingHeld = false;

            }

        }
    }

    private static void commitSlots(int aSlot) {
        for (int i = 0; i < slotCount; i++) {
            commitSlot(aSlot, slots[i]);
        }
    }

    /**
     * If a slot was not held and had a press request, it becomes held and pressed. If it was held
     * and requested again, it stays held without another press. If it was held and not requested,
     * it gets a release request.
     */
    private static void commitSlot(int aSlot, StatusFlags aStatusFlags) {
        aStatusFlags.releaseRequested = aStatusFlags.held && !aStatusFlags.pressRequested;
        aStatusFlags.pressRequested &= !aStatusFlags.held;
        aStatusFlags.held |= aStatusFlags.pressRequested;
    }

    private static void rollbackSlots(int aSlot) {
        for (int i = 0; i < slotCount; i++) {
            rollbackSlot(aSlot, slots[i]);
        }
    }

    /**
     * A held slot gets a release request and is cleared, so dispatch releases and removes it. A
     * slot that is not held just loses its release request.
     */
    private static void rollbackSlot(int aSlot, StatusFlags aSlots) {
        if (aSlots.held) {
            aSlots.releaseRequested = true;
            if (aSlots.releaseRequested) {
                aSlots.pressRequested = false;
                aSlots.held = false;
            }

        } else {
            aSlots.releaseRequested = false;
        }
    }

    /**
     * A region is enabled when it was hit on slot 0 or marked dirty, and dirty is consumed so it
     * enables the region for one call only; group 127 regions then call commitState.
     */
    public static void updateElements() {
        synchronized (lock) {
            if (elements != null) {
                int elementCount = elements.size();
                for (int i = 0; i < elementCount; i++) {
                    HitRegion e = (HitRegion) elements.elementAt(i);
                    e.enabled = e.dirty || e.flags[0];
                    e.dirty = false;

                    if (e.group == 127) {
                        e.commitState();
                    }
                }
            }

        }
    }

    public static void resetAll() {
        synchronized (lock) {
            // Only the slotIndex entries are reset; slot objects keep their fields and are
            // reinitialised by findSlot when reused.
            if (slotCount > 0) {
                int idxLen = slotIndex.length;
                for (int i = 0; i < idxLen; i++) {
                    if (slotIndex[i] >= 0) {
                        slotIndex[i] = -1;
                    }
                }
                for (int i = 0; i < slotCount; i++) {
                    StatusFlags slot = slots[i];
                    // Keys still held by slots are released, so the canvas does not keep
                    // them down after the reset. The StatusFlags objects stay in slots for later
                    // reuse.
                    if (slot.held) {
                        MainCanvas.instance.releaseKey(slot.keyCode);
                    }
                }
                slotCount = 0;
            }

            if (elements != null) {
                int count = elements.size();
                for (int i = 0; i < count; i++) {
                    HitRegion e = (HitRegion) elements.elementAt(i);
                    e.enabled = false;
                    e.dirty = false;
                    for (int j = 0; j < flagCount; j++) {
                        e.flags[j] = false;
                        if (e.kind == 1) {
                            e.stateFlags[j] = false;
                        }
                    }

                    // For group 127 regions a pending held state becomes pendingActive before
                    // every other state field is zeroed.
                    if (e.group == 127) {
                        e.pendingActive = e.pendingHeld;
                        e.pendingHeld = false;
                        e.pendingState = 0;
                        e.state = 0;
                        e.held = false;
                        e.active = false;
                    }

                }
            }
        }
    }

    /**
     * Returns the StatusFlags that carries a region's key, creating one only when aSubscribe is
     * true; otherwise a region without a slot gets null. For groups that slotIndexOf maps, an
     * active slot is found through slotIndex. Group 127 uses the region's own owner, and changed
     * records that it is subscribed. Any other group, such as 0 or 64, always gets null.
     */
    private static StatusFlags findSlot(HitRegion aElement, boolean aSubscribe) {
        StatusFlags statusFlag = null;
        if (aElement != null) {
            byte group = aElement.group;
            int idx = slotIndexOf(group);
            if (idx >= 0 && idx < slotIndex.length) {
                int spot = slotIndex[idx];
                if (spot >= 0) {
                    statusFlag = slots[spot];
                } else {
                    if (aSubscribe) {
                        // Reuses any StatusFlags already parked past slotCount and clears its
                        // release request and held bits. The press request was already cleared
                        // at the start of dispatch.
                        statusFlag = slots[slotCount];
                        if (statusFlag == null) {
                            statusFlag = new StatusFlags();
                            slots[slotCount] = statusFlag;
                        } else {
                            statusFlag.releaseRequested = false;
                            statusFlag.held = false;
                        }

                        statusFlag.keyCode = group;
                        // Each index gets at most one active slot and only 127 indexes are valid,
                        // so slotCount stays within the 128 entries of slots.
                        slotIndex[idx] = slotCount++;
                    }

                }
            } else {
                if (group == 127) {
                    if (aElement.changed) {
                        statusFlag = aElement.owner;
                    } else {
                        if (aSubscribe) {
                            statusFlag = aElement.owner;
                            if (statusFlag == null) {
                                statusFlag = new StatusFlags();
                                aElement.owner = statusFlag;
                            } else {
                                statusFlag.releaseRequested = false;
                                statusFlag.held = false;
                            }

                            statusFlag.keyCode = group;
                            aElement.changed = true;
                        }
                    }

                }

            }
        }
        return statusFlag;
    }

    /**
     * Removes by swapping the last active slot into the freed position. With keys 5, 7 and -2
     * active, removing 5 sets slotCount to 2, moves the -2 slot to position 0, points
     * slotIndex[65] at 0 and parks the removed object at position 2.
     */
    private static void removeSlot(byte aType) {
        int idx = slotIndexOf(aType);
        if (idx >= 0 && idx < slotIndex.length) {
            int spot = slotIndex[idx];
            if (spot >= 0) {
                --slotCount;
                if (spot < slotCount) {
                    StatusFlags spottedItem = slots[spot];
                    StatusFlags lastItem = slots[slotCount];
                    slots[spot] = lastItem;
                    slotIndex[slotIndexOf(lastItem.keyCode)] = spot;
                    slots[slotCount] = spottedItem;
                }
                slotIndex[idx] = -1;
            }

        }
    }

    /**
     * Groups 1 to 63 map to themselves, and -1 to -64 map to 64 to 127 through 63 - group, so -1
     * gives 64 and -64 gives 127. Zero and every other group give -1, 127 included.
     */
    private static int slotIndexOf(byte aType) {
        int typeID = aType;
        if (typeID != 0 && typeID < 64 && typeID >= -64) {
            if (typeID < 0) {
                typeID = 63 - typeID;
            }
        } else {
            typeID = -1;
        }
        return typeID;
    }

    private static void hitTestElement(int aSlot, int aX, int aY, boolean aIsPress, boolean aSticky, HitRegion aRegion, boolean isSubElement) {
        // Releases are tested only for list regions, never for the groups array, and hidden
        // regions are skipped.
        if ((aIsPress || isSubElement) && aRegion.visible) {
            StatusFlags targetFlags = null;
            if (aRegion.contains(aX, aY)) {
                if (isSubElement) {
                    if (aRegion.kind != 1 || aRegion.stateFlags[aSlot] || aIsPress && aSticky) {
                        aRegion.flags[aSlot] = true;
                    }

                    if (!aIsPress) {
                        targetFlags = findSlot(aRegion, false);
                        // If a release lands on a region whose slot is still held, the region is
                        // marked dirty and its flag cleared, so updateElements treats it as
                        // enabled once.
                        if (targetFlags != null && targetFlags.held) {
                            aRegion.dirty = true;
                            aRegion.flags[aSlot] = false;
                        }

                    }
                }
                // Kind 1 regions latch on a sticky press inside them; kind 0 regions request their
                // slot key on a press; any other kind calls sendKeyPresses.
                if (aRegion.kind == 1) {
                    if (aIsPress && aSticky) {
                        aRegion.stateFlags[aSlot] = true;
                    }
                } else if (aIsPress) {
                    if (aRegion.kind == 0) {
                        if (targetFlags == null) {
                            targetFlags = findSlot(aRegion, true);
                        }

                        if (targetFlags != null) {
                            targetFlags.pressRequested = true;
                        }
                    } else {
                        sendKeyPresses(aSlot, aX, aY, aRegion, aRegion.group);
                    }
                }
            }

            // This part runs even when the point falls outside the region, so a latched kind 1
            // region requests its key on each press dispatch wherever it lands, until a release
            // clears the latch.
            if (aRegion.kind == 1) {
                if (!aIsPress) {
                    aRegion.stateFlags[aSlot] = false;
                } else if (aRegion.stateFlags[aSlot]) {
                    if (targetFlags == null) {
                        targetFlags = findSlot(aRegion, true);
                    }

                    if (targetFlags != null) {
                        targetFlags.pressRequested = true;
                    }

                }
            } else if (aRegion.kind == 2) {
                if (aSticky && !aIsPress) {
                    aRegion.frameCount = -1;
                }

            }

        }
    }

    private static void sendKeyPresses(int aSlot, int aX, int aY, HitRegion aElement, byte aGroup) {
        int keyNumber = startTimer(aY, aElement.height, aElement, (byte) 0);
        for (int i = 0; i < keyNumber; i++) {
            MainCanvas.instance.pressKey(aGroup);
            MainCanvas.instance.releaseKey(aGroup);
        }
    }

    /**
     * Resets the region's delay, records the current time and stores aY in frameCount; keyNumber
     * is never changed, so the returned count is 0.
     */
    private static int startTimer(int aY, int aItemHeight, HitRegion aElement, byte aGrup) {
        int keyNumber = 0;
        long nowTime = MainCanvas.currentTimeMillis();

        aElement.delay = 0;
        aElement.lastTime = nowTime;
        aElement.frameCount = aY;
        return keyNumber;
    }

}
