/*
 * Holds one sprite's state and, based on its kind code, decides what happens when it is activated
 * or deactivated and which rectangle it uses for hit, collision, icon and touch tests. Every
 * method first branches on kind. It then reads the per-sprite stat arrays, state and flags, along
 * with shared GameEngine tables such as sprites, resourceCounts and player. Rectangles come from
 * GameEngine.setRect on colorSlots, from computeBounds over an animation frame, or from another
 * box method. The touch query for kind 2 calls getLayer, which writes
 * GameEngine.targetSprite.speed, so even that query changes shared engine state.
 */
package unnamed;

public final class Sprite implements ViewMetrics
{



/**
 * Passing true starts the kind's effect or queued action. Passing false mostly queues action -1
 * with mask 0, which serves as the shared cleared request. Kind 2 and kind 33 hand the flag to
 * setHighlight and playSoundFx instead, and kinds with no case do nothing.
 */
public final void activate(boolean active)
{
    switch (kind)
    {
    case 2:
        setHighlight(active);
        return;

    case 9:
        {
            Sprite item = this;
            if (active)
            {
                // byteStats[2] picks the icon and shortStats[5] holds the bits tested below. Types
                // 2 and 3 and any unlisted value leave iconResult null, and that null is still
                // passed to setDetailText.
                byte type = item.byteStats[2];
                short flags0 = item.shortStats[5];
                RenderTarget iconResult = null;
                switch (type)
                {
                case 0:
                    iconResult = TextRenderer.getText(249, null);
                    break;

                case 1:
                    iconResult = TextRenderer.getText(250, null);
                    break;

                case 4:
                    iconResult = TextRenderer.getText(259, null);
                    break;

                case 5:
                    iconResult = TextRenderer.getText(254, null);
                    break;

                case 6:
                    iconResult = TextRenderer.getText(253, null);
                    break;

                case 7:
                    iconResult = TextRenderer.getText(260, null);
                    break;

                case 8:
                    iconResult = TextRenderer.getText(250, null);
                    break;

                case 9:
                    iconResult = TextRenderer.getText(252, null);
                    break;

                default:
                    break;
                }
                // Set once an effect has been applied, so the fallback below is skipped
                int applied = 0;
                // Each effect mask equals the player bit it checks: 134217728 is 0x8000000 and
                // 67108864 is 0x4000000. The state-5 branch applies only when resource slot 5 is
                // non-zero and that player bit is set; otherwise applied stays 0.
                if (item.state == 5 && GameEngine.resourceCounts[5] > 0)
                {
                    if ((GameEngine.player.intStats[10] & 0x8000000) != 0)
                    {
                        GameEngine.setDetailText(iconResult, 134217728);
                        applied = 1;
                    }
                }
                else if (((flags0 & 1) != 0 || (flags0 & 0x40) != 0) && item.hasTrigger())
                {
                    // This branch runs only when state is not 5, or resource slot 5 is empty, and
                    // either bit 0x01 or bit 0x40 of shortStats[5] is set and hasTrigger agrees.
                    // It applies mask 0x2000000, which no player bit gates.
                    applied = 1;
                    GameEngine.setDetailText(iconResult, 33554432);
                }
                // The fallback needs no earlier effect, state other than 5 or 12, shortStats[6]
                // below half of shortStats[9], stock in resource slot 2, and player bit 0x4000000.
                // For example, with shortStats[9] = 9 the half is 9 >> 1 = 4, so shortStats[6] = 3
                // qualifies and 4 does not.
                if (applied == 0 && item.state != 5 && item.state != 12 && item.shortStats[6] < item.shortStats[9] >> 1 && GameEngine.resourceCounts[2] > 0
                        && (GameEngine.player.intStats[10] & 0x4000000) != 0)
                {
                    GameEngine.setDetailText(iconResult, 67108864);
                }
                return;
            }
            GameEngine.setDetail(-1, 0);
            return;
        }

    case 12:
        if (active)
        {
            if (state == 13)
            {
                GameEngine.setDetailText(encounterTrack(), 1024);
            }
            else
            {
                // The mask is a single bit whose position is read from hitBox at the current
                // cycleIndex. If that entry is 3, the mask is 8; state 13 always uses bit 10,
                // which is 1024.
                GameEngine.setDetailText(encounterTrack(), 1 << GameEngine.topIndices[GameEngine.frameSkip]);
            }
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 19:
        if (active)
        {
            // byteStats[0] indexes itemIconIds, so it must be a valid index into that table.
            GameEngine.setDetail(GameEngine.itemIconIds[byteStats[0]], 0x10000);
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 31:
        if (active)
        {
            GameEngine.setDetail(342, 8192);
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 32:
        if (active)
        {
            GameEngine.setDetail(345, 512);
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 33:
        setAlarm(active);
        return;

    case 34:
        if (active)
        {
            // In states 5 to 7 the action is queued with mask 256 and no player check. In other
            // states it needs player bit 0x1000 and reuses that bit as the mask. In both paths
            // only byteStats[2] values 0 and 1 queue anything.
            if (state == 5 || state == 6 || state == 7)
            {
                if (byteStats[2] == 0)
                {
                    GameEngine.setDetail(348, 256);
                    return;
                }
                if (byteStats[2] == 1)
                {
                    GameEngine.setDetail(349, 256);
                    return;
                }
            }
            else if ((GameEngine.player.intStats[10] & 0x1000) != 0)
            {
                if (byteStats[2] == 0)
                {
                    GameEngine.setDetail(348, 0x1000);
                    return;
                }
                if (byteStats[2] == 1)
                {
                    GameEngine.setDetail(349, 0x1000);
                    return;
                }
            }
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 35:
        if (active)
        {
            // The special action needs byteStats[2] equal to 2 and isNearTarget returning true;
            // every other activation queues action 344.
            if (byteStats[2] == 2 && isNearTarget())
            {
                GameEngine.setDetail(248, 0x4000000);
            }
            else
            {
                GameEngine.setDetail(344, 128);
            }
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 38:
        // Kind 38 queues the cleared action whatever the flag is, so activating it has the same
        // result as deactivating it.
        GameEngine.setDetail(-1, 0);
        break;

    case 40:
        if (active)
        {
            GameEngine.setDetail(347, 128);
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 51:
        if (active)
        {
            GameEngine.setDetail(346, 128);
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    default:
        break;
    }
}

// Returns the hit rectangle for this sprite's kind, or null when flags 0x98 are set.
public final int[] getHitBox()
{
    byte statsIndex;

    // Mask 0x98 covers bits 0x80, 0x10 and 0x08, and any one of them disables the hit box.
    // Unlisted kinds fall through to getSecondaryBox.
    if ((flags & 0x98) != 0)
    {
        return null;
    }
    switch (kind)
    {
    case 0:
    case 9:
    case 12:
        return GameEngine.setRect(GameEngine.colorSlots, posX - 6, posY - 6, 12, 12);

    case 2:
        // TBL_ANIMATION_DATA holds four bytes per state, and each row is chosen by byteStats[3]. The hit
        // frame is at offset 3, so state 2 reads index 11. A negative entry means the state has no
        // hit box.
        statsIndex = TBL_ANIMATION_DATA[byteStats[3]][(state << 2) + 3];
        if (statsIndex < 0)
        {
            return null;
        }
        return computeBounds(spriteIndex, statsIndex, 0, posX, posY);

    case 31:
        return getBounds2();

    case 32:
        return getBounds();

    case 33:
        {
            Sprite item = this;
            Sprite2 spr3 = GameEngine.sprites[item.spriteIndex];
            // frameStarts gives where the current animation starts inside frameBytes, and animStep
            // moves forward from there. The & 255 reads the byte unsigned, so a stored -1 becomes
            // frame 255.
            int spf3 = spr3.frameStarts[item.animId] + item.animStep;
            int clipFrame = spr3.frameBytes[spf3] & 255;
            // The low three bits of flags, in the range 0 to 7, are passed as computeBounds' third
            // argument, where the kind-2 paths pass 0.
            return item.computeBounds(item.spriteIndex, clipFrame, item.flags & 7, item.posX, item.posY);
        }

    case 34:
        return getBounds();

    case 35:
        return getBounds3();

    case 40:
        if (state == 5)
        {
            return null;
        }
        return getRoute();

    default:
        return getSecondaryBox();
    }
}

// Returns the active collision rectangle based on the sprite kind.
public final int[] getSecondaryBox()
{
    if ((flags & 0x98) != 0)
    {
        return null;
    }

    switch (kind)
    {
    case 0:
        return GameEngine.setRect(GameEngine.colorSlots, posX - 4, posY - 4, 8, 8);

    case 2:
        byte score;

        // Kind-2 sprites whose byteStats[1] is 8, 10 or 12 never have a collision box. A sprite
        // whose byteStats[1] is 6 keeps one only in state 0.
        if (byteStats[1] == 8 || byteStats[1] == 10 || byteStats[1] == 12)
        {
            return null;
        }
        if ((flags & 0x80) != 0)
        {
            return null;
        }
        // This reads the same four-byte row as getHitBox but takes offset 2 as the collision
        // frame; a negative value means no box.
        score = TBL_ANIMATION_DATA[byteStats[3]][(state << 2) + 2];
        if (score < 0)
        {
            return null;
        }
        if (byteStats[1] == 6 && state != 0)
        {
            return null;
        }
        return computeBounds(spriteIndex, score, 0, posX, posY);

    case 34:
        return getTerrain();

    case 36:
        {
            Sprite item = this;
            Sprite2 spr2 = GameEngine.sprites[item.spriteIndex];
            int spf2 = spr2.frameStarts[item.animId] + item.animStep;
            int clipFrame = spr2.frameBytes[spf2] & 255;
            // Kinds 36 and 38 repeat the frame lookup used by kind 33 in getHitBox.
            return item.computeBounds(item.spriteIndex, clipFrame, item.flags & 7, item.posX, item.posY);
        }

    case 38:
        {
            Sprite item = this;
            Sprite2 spr = GameEngine.sprites[item.spriteIndex];
            int spf = spr.frameStarts[item.animId] + item.animStep;
            int clipFrame = spr.frameBytes[spf] & 255;
            return item.computeBounds(item.spriteIndex, clipFrame, item.flags & 7, item.posX, item.posY);
        }

    case 40:
        return getRoute();

    case 41:
    case 51:
        return getBounds();

    default:
        return null;
    }
}

// Returns the wide bounding rectangle for this sprite's kind.
public final int[] getIconBox()
{
    // Unlike the other box methods, this one ignores flags, so it returns a rectangle even when
    // 0x98 bits are set.
    switch (kind)
    {
    case 0:
    case 9:
    case 12:
    case 31:
    case 32:
    case 33:
    case 34:
        return getBounds();

    case 2:
        // This gives a 100 by 100 square centred on the position, because the 50 offset is half
        // the size.
        return GameEngine.setRect(GameEngine.colorSlots, posX - 50, posY - 50, 100, 100);

    case 3:
    case 15:
    case 16:
        return computeBounds(spriteIndex, animId, flags & 7, posX, posY);

    default:
        return GameEngine.setRect(GameEngine.colorSlots, posX - 50, posY - 50, 100, 100);
    }
}

// Returns the layer for this sprite's kind; layer 2 also sets the target's speed to 2.
private int getLayer()
{
    // Speed is reset to 0 on every call, so only the branches that return 2 leave it at 2.
    GameEngine.targetSprite.speed = 0;
    switch (kind)
    {
    case 2:
        // All of these byteStats[3] values put the sprite on layer 2. Value 5 depends on state
        // instead: state 0 gives 2, state 1 gives 0, and any other state gives 1.
        if (byteStats[3] == 7 || byteStats[3] == 10 || byteStats[3] == 14 || byteStats[3] == 15 || byteStats[3] == 16 || byteStats[3] == 17 || byteStats[3] == 18 || byteStats[3] == 20 || byteStats[3] == 21 || byteStats[3] == 13 || byteStats[3] == 11)
        {
            GameEngine.targetSprite.speed = 2;
            return 2;
        }
        if (byteStats[3] == 5)
        {
            if (state == 0)
            {
                GameEngine.targetSprite.speed = 2;
                return 2;
            }
            if (state == 1)
            {
                return 0;
            }
        }
        return 1;

    case 9:
        return 1;

    case 12:
        return 1;

    case 19:
        if (byteStats[0] == 35 || byteStats[0] == 33 || byteStats[0] == 32 || byteStats[0] == 22)
        {
            GameEngine.targetSprite.speed = 2;
            return 2;
        }
        return 1;

    case 31:
    case 32:
    case 33:
    case 35:
    case 36:
        return 0;

    case 38:
        return 0;

    default:
        break;
    }
    return 1;
}

// Returns the touch rectangle for the current animation frame, or null when flags 0x18 are set.
private int[] getTouchArea()
{
    int statsIndex;

    // The mask here is only 0x18, so a sprite with just the 0x80 flag still has a touch area even
    // though its hit and collision boxes are null.
    if ((flags & 0x18) != 0)
    {
        return null;
    }

    switch (kind)
    {
    case 2:
        {
            Sprite item = this;
            Sprite2 spr5 = GameEngine.sprites[item.spriteIndex];
            // When byteStats[1] is 7, a 5 by 10 strip 44 units above the position is used.
            // byteStats[2] 3 places it 12 left of the sprite and 1 places it 10 right; any other
            // value gives null.
            if (item.byteStats[1] == 7)
            {
                if (item.byteStats[2] == 3)
                {
                    return GameEngine.setRect(GameEngine.colorSlots, item.posX - 12, item.posY - 44, 5, 10);
                }
                if (item.byteStats[2] == 1)
                {
                    return GameEngine.setRect(GameEngine.colorSlots, item.posX + 10, item.posY - 44, 5, 10);
                }
                return null;
            }

            if (item.byteStats[1] == 13 && item.byteStats[3] == 16)
            {
                return GameEngine.setRect(GameEngine.colorSlots, item.posX - 30, item.posY - 10, 53, 32);
            }

            // These subtypes skip getLayer and touch on the full current frame. getSecondaryBox
            // would instead use the mask-table frame.
            if (item.byteStats[1] == 5 || item.byteStats[1] == 2 || item.byteStats[1] == 4)
            {
                statsIndex = spr5.getFrameIndex(item.animId, item.animStep);
                return item.computeBounds(item.spriteIndex, statsIndex, 0, item.posX, item.posY);
            }
            // Calling getLayer here also updates GameEngine.targetSprite.speed as a side effect of
            // the touch query. Layer 1 reuses the collision box, while layers 0 and 2 use the
            // current animation frame.
            if (item.getLayer() == 1)
            {
                return item.getSecondaryBox();
            }
            else
            {
                statsIndex = spr5.getFrameIndex(item.animId, item.animStep);
                return item.computeBounds(item.spriteIndex, statsIndex, 0, item.posX, item.posY);
            }
        }

    case 9:
    case 12:
        return GameEngine.setRect(GameEngine.colorSlots, posX - 6, posY - 6, 12, 12);

    case 19:
        {
            Sprite item = this;
            Sprite2 spr4 = GameEngine.sprites[item.spriteIndex];
            // byteStats[0] value 35 uses a fixed 20 by 20 box set 75 units above the position.
            // Other values use the current frame's bounds.
            if (item.byteStats[0] == 35)
            {
                return GameEngine.setRect(GameEngine.colorSlots, item.posX - 10, item.posY - 75, 20, 20);
            }
            int frameGlobal = spr4.getFrameIndex(item.animId, item.animStep);
            return item.computeBounds(item.spriteIndex, frameGlobal, 0, item.posX, item.posY);
        }

    case 31:
        return getBounds2();

    case 32:
        return getBounds();

    case 34:
        return getTerrain();

    case 35:
        return GameEngine.setRect(GameEngine.colorSlots, posX - 20, posY - 20, 40, 40);

    case 40:
    case 41:
        return getBounds();

    case 51:
        // Kind 51 touches on an 80 by 80 square centred on the position. It is larger than the 40
        // by 40 square used for kind 35.
        return GameEngine.setRect(GameEngine.colorSlots, posX - 40, posY - 40, 80, 80);

    default:
        return getBounds();
    }
}


}
