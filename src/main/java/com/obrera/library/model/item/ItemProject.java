/*
 * Keeps up to three floors in fixed slots, plus an optional earth item, and tracks which slot is
 * active. Floors are placed, reordered and removed by slot index. Reordering and removal look up
 * the previously active floor object again afterwards, so the same floor stays active when it
 * moves. getChildren exposes every slot, empty ones as nulls, followed by the earth.
 * getActiveFloorZ stacks the heights of the slots below the active one, and uid numbers combine
 * getMaxUidNumber with a per-project counter.
 */
package com.obrera.library.model.item;

import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ItemProject extends Item {

    /**
     * Sizes the floor array, so valid slot indices are 0, 1 and 2.
     */
    public static final int FLOOR_LIMIT = 3;

    private final ItemFloor[] list = new ItemFloor[FLOOR_LIMIT];
    private ItemEarth itemEarth = null;
    /**
     * A slot index, not a floor reference; the slot may be empty, in which case getActiveFloor
     * returns null.
     */
    private int activeFloor = 0;
    /**
     * Starts at 1 and grows after every uid request, so repeated calls return different numbers
     * even when getMaxUidNumber does not change.
     */
    private int nextFreeId = 1;

    public final JSONObject externalData;

    public ItemProject(@NonNull JSONObject externalData) {
        super(null);
        this.externalData = externalData;
    }

    public void setFloor(ItemFloor item, int number) {
        // Indices at or above FLOOR_LIMIT are ignored; an occupied slot is simply overwritten.
        if (number < list.length) {
            list[number] = item;
        }
    }

    public void moveFloorToNewPosition(ItemFloor item, int newPosition) {

        // Captured before swapping so the active index can be re-pointed to wherever this floor
        // ends up.
        ItemFloor activeFloor = getActiveFloor();
        Integer currentPosition = getFloorNumber(item);

        // A floor that is not in any slot leaves the array and active index untouched.
        if (currentPosition != null) {
            int i;
            // Moves the floor one slot at a time by swapping neighbours, so floors in between
            // shift by one; e.g. A,B,C moving A to 2 gives B,A,C then B,C,A.
            while (currentPosition != newPosition) {
                i = currentPosition < newPosition ? 1 : -1;
                ItemFloor temp = list[currentPosition];
                list[currentPosition] = list[currentPosition + i];
                list[currentPosition + i] = temp;
                currentPosition += i;
            }
            // If the active slot was empty this passes null, which selects the first empty slot
            // after the move.
            setActiveFloor(activeFloor);
        }

    }

    public void removeFloor(ItemFloor item) {
        // Remembered so the active index can follow this floor after compaction.
        ItemFloor active = getActiveFloor();
        // Remove item from project list (now we have hole in list in [i] position)
        for (int i = 0; i < list.length; i++) {
            if (list[i] == item) {
                list[i] = null;
                break;
            }
        }
        // Create a list without null-s
        List<ItemFloor> listOld = new ArrayList<>();
        for (ItemFloor itemFloor : list) {
            if (itemFloor != null) {
                listOld.add(itemFloor);
            }
        }
        // Now move items to project list so every `non-null` item will be fixed as well
        activeFloor = 0;
        // Packs the remaining floors to the front; e.g. A,B,C removing B gives A,C,null, and if C
        // was active the index becomes 1.
        for (int i = 0; i < list.length; i++) {
            if (i < listOld.size()) {
                list[i] = listOld.get(i);
                if (list[i] == active) {
                    activeFloor = i;
                }
            } else {
                list[i] = null;
            }
        }
    }

    public Integer getFloorNumber(ItemFloor itemFloor) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == itemFloor) {
                return i;
            }
        }
        return null;
    }

    public ItemFloor getFloor(int number) {
        // Out-of-range indices and empty slots both give null.
        return number >= 0 && number < list.length ? list[number] : null;
    }

    public void setActiveFloor(ItemFloor itemFloor) {
        // A floor not found in any slot leaves the active index unchanged.
        for (int i = 0; i < list.length; i++) {
            if (list[i] == itemFloor) {
                setActiveFloor(i);
                break;
            }
        }
    }

    public void setActiveFloor(int number) {
        if (number < list.length) {
            activeFloor = number;
        }
    }

    public ItemFloor[] getFloorArray() {
        // Returns the internal array itself, so writes by the caller change this project's floors.
        return list;
    }

    /**
     * Pairs each occupied slot index with its floor; with maxFloorActive only slots up to the
     * active one are kept, e.g. floors in 0..2 with active 1 give (0,A),(1,B).
     */
    public List<Pair<Integer, ItemFloor>> getFloors(boolean maxFloorActive) {
        List<Pair<Integer, ItemFloor>> list = new ArrayList<>();
        for (int i = 0; i < this.list.length; i++) {
            if (this.list[i] == null) continue;
            if (maxFloorActive == false || i <= getActiveFloorNumber()) {
                list.add(new Pair<>(i, this.list[i]));
            }
        }
        return list;
    }

    public ItemFloor getActiveFloor() {
        return getFloor(activeFloor);
    }

    public int getActiveFloorNumber() {
        return activeFloor;
    }

    public void setEarth(ItemEarth item) {
        itemEarth = item;
    }

    public ItemEarth getEarth() {
        return itemEarth;
    }

    @Override
    public Item[] getChildren() {
        // One extra element holds the earth when present, placed last after all slots, including
        // empty ones as nulls.
        Item[] list = new Item[this.list.length + (itemEarth == null ? 0 : 1)];
        if (itemEarth != null) {
            list[list.length - 1] = itemEarth;
        }
        System.arraycopy(this.list, 0, list, 0, this.list.length);
        return list;
    }

    public long getNextFreeUidNumber() {
        // Post-increment means the first call adds 1, the next 2; e.g. with a max of 40 the calls
        // return 41 then 42.
        return getMaxUidNumber() + (nextFreeId++);
    }

    public String getNextFreeUid() {
        return "p" + getNextFreeUidNumber();
    }

    /**
     * First empty slot, or null when all three are occupied.
     */
    public Integer getNextFreeFloorNumber() {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                return i;
            }
        }
        return null;
    }

    public ItemFloor getItemFloor(Item item) {
        // A point is replaced by its parent and then a wall by its parent, so both resolve to the
        // item that owns the wall.
        item = item instanceof ItemPoint ? item.getParentItem() : item;
        item = item instanceof ItemWall ? item.getParentItem() : item;

        // Ground items are asked for their parent directly; anything else is searched for by
        // isChild in each occupied floor.
        if (item instanceof ItemGround == false) {
            for (ItemFloor itemFloor : this.list) {
                if (itemFloor != null && itemFloor.isChild(item)) {
                    return itemFloor;
                }
            }
            return null;
        } else {
            return (ItemFloor) item.getParentItem();
        }
    }

    public void fixDuplicateUids() {
        // A fresh map per call, so uids seen in earlier runs do not count as duplicates.
        super.fixDuplicateUids(new HashMap<String, Item>(), this);
    }

    /**
     * Sum of the heights of occupied slots below the active one; e.g. heights 270 and 300 with
     * slot 2 active give 570, and slot 0 gives 0.
     */
    public float getActiveFloorZ() {
        float aboveFloor = 0;
        for (int i = 0; i < list.length && i < activeFloor; i++) {
            ItemFloor itemFloor = list[i];
            if (itemFloor != null) {
                aboveFloor += itemFloor.getHeight();
            }
        }
        return aboveFloor;
    }

}
