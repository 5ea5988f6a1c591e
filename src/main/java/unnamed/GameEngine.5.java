package unnamed;

/**
 * Central game state: the actor table, the handle table that refers to actors,
 * the overlay flags that switch the screen mode, and overlay drawing helpers.
 */
public final class GameEngine implements GameConstants, TextConstants, ResourceConstants {

    private static int scratchB;

    private static int lastPage;

    private static int attackBonus;

    private static int defenseBonus;

    private static int editC;

    public static Sprite findUnitById(final int id) {
        // Id 16000 always resolves to the player; other ids are matched from the newest actor
        // down.
        if (id == 16000) {
            return player;
        }
        if (id < 0) {
            return null;
        }

        for (int i = frameCount - 1; i >= 0; i--) {
            if (objects[i].slot == id) {
                return objects[i];
            }
        }
        return null;
    }

    static int allocateUnit(final int id) {
        // The returned handle is spritePtr as read before newActor runs, and it replaces the
        // sprite's id; -1 when addActor rejects the sprite.
        int handle = spritePtr;
        final Sprite sprite = newActor(id);
        sprite.slot = handle;
        sprite.state = 0;

        if (addActor(sprite) >= 0) {
            return handle;
        }
        return -1;
    }

    static int getHandle(final Sprite sprite) {
        int slot = -1;

        for (int i = frameCount - 1; i >= 0; i--) {
            if (objects[i] == sprite) {
                slot = i;
                break;
            }
        }

        // Handles index spriteIds, capped at 50; -1 means the sprite is not in the actor table or
        // the handle table is full, even if the sprite already holds a handle.
        if (slot < 0 || slot >= frameCount || dirtyCount >= 50) {
            return -1;
        }

        int freeSlot = -1;

        // An existing handle for this slot is returned as is; otherwise the last freed entry (-1)
        // is reused before the table grows.
        for (int i = 0; i < dirtyCount; i++) {
            if (spriteIds[i] == -1) {
                freeSlot = i;
            }
            if (spriteIds[i] == slot) {
                return i;
            }
        }

        if (freeSlot == -1) {
            freeSlot = dirtyCount++;
        }

        spriteIds[freeSlot] = (short) slot;
        return freeSlot;
    }

    static Sprite getUnitByHandle(final int handle) {
        if (handle < 0 || handle >= dirtyCount) {
            return null;
        }

        // A handle stores an array index, so it is null once that index falls at or beyond
        // frameCount.
        final short slot = spriteIds[handle];
        if (slot < 0 || slot >= frameCount) {
            return null;
        }

        return objects[slot];
    }

    private static boolean allUnitsIdle() {
        // Actors below frameTick, null entries and actors that do not follow the player do not count.
        for (int i = frameTick; i < frameCount; i++) {
            if (objects[i] != null && objects[i].isAggressive() && !objects[i].isInPlayerRange()) {
                return false;
            }
        }
        return true;
    }

    private static void clearPending() {
        for (int i = 0; i < pendingCount; i++) {
            if (pendingUnits[i] != null) {
                removeActor(pendingUnits[i]);
            }
        }
    }

    private static void drawStatusBar(final CanvasPainter painter, final int statusValue, final int leftIcon, final int rightIcon) {
        drawTintedBar(painter, 0xFF000000, 0, 0, Cursor.width, 35);
        drawTintedBar(painter, 0xA0000000, 0, 35, Cursor.width, Cursor.height);
        drawTintedBar(painter, 0xFF000000, 0, 35 + Cursor.height, Cursor.width, 35);
        sprites[2].drawFrame(4, Canvas2.width >> 1, 35, 0);
        sprites[2].drawFrame(4, Canvas2.width >> 1, 35 + Cursor.height, 0);

        // Integer.MIN_VALUE means no status value, so music and the slot are skipped.
        if (statusValue != Integer.MIN_VALUE) {
            TextRenderer.setFont(canvasHandle);
            drawSlot(statusValue, Cursor.slotX, 18, 1);
        }
        drawSideIcons(painter, leftIcon, rightIcon);
    }

    private static void drawSideIcons(final CanvasPainter painter, final int left, final int right) {
        final Sprite2 icons = sprites[17];
        Sprite2.bindPainter(painter);
        int rightX = 0;

        // -1 leaves that side without an icon.
        if (right != -1) {
            rightX = Canvas2.width - 10;
        }
        if (left != -1) {
            icons.drawFrame(left, 0, Canvas2.height - 14, 0);
        }
        if (right != -1) {
            icons.drawFrame(right, rightX, Canvas2.height - 14, 0);
        }
    }

    static void enableFlag(final int flag) {
        int bit = 0;
        // Flag -1 gives bit 0, so nothing is set, but lastChoice and pendingState are still
        // updated.
        if (flag != -1) {
            bit = 1 << flag;
        }
        if ((flags3 & bit) != 0) {
            return;
        }
        // Flags in mask 0xdfa switch to state 14 and remember the state to return to
        if (mode == 0xe) {
            // While in state 14, further mask flags are ignored, so lastChoice keeps the state
            // from before the overlay opened; state 11 returns to 13 instead.
            if ((bit & 0xdfa) != 0) {
                return;
            }
        } else if (mode == 0xb) {
            lastChoice = 13;
        } else {
            lastChoice = mode;
        }
        flags3 |= bit;
        // 0xdfa holds bits 1, 3-8, 10 and 11; flag 4 gives 0x10, which is in the mask, while flag
        // 12 is not.
        if ((bit & 0xdfa) != 0) {
            setState(14);
        }
        if (flag == 3) {
            selectedOption = 0;
        }
        if (flag == 4) {
            hitCount = 0;
            lastPage = 0;
            comboCount = 0;
            bonusCount = 0;
            // Working copies start from the current levels and key count; buildPageContent runs
            // only after every field is reset.
            attackBonus = attackLevel;
            defenseBonus = defenseLevel;
            editC = keyCount;
            delayTimer2 = 0;
            cooldown = 0;
            musicOn = false;
            vibrateOn = false;
            editing = false;
            autoSave = false;
            cooldown2 = 0;
            frameIndex = 0;
            buildPageContent();
        }
        pendingState = 2;
    }

    static void disableFlag(final int flag) {
        final int bit = 1 << flag;
        if ((flags3 & bit) == 0) {
            return;
        }
        flags3 &= ~bit;
        // Closing flag 12 rewinds the scroll to its starting offset of -25.
        if (flag == 0xc) {
            slideOffset = -25;
            scrollTimer = 0;
        }
        // Return to the remembered state once no mask flag remains set
        if ((bit & 0xdfa) != 0 && (flags3 & 0xdfa) == 0) {
            setState(lastChoice);
        }
    }
}
