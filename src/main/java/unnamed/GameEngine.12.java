package unnamed;

public final class GameEngine implements Tickable, Drawable, ViewMetrics
{
    private static boolean gamePlayable;
    private static int cacheCountA2;
    private static int cursorX;
    public static int lastFrame = 0;
    static int waypointCount;

    /**
     * Sets one property of the player or of the unit with the given id.
     */
    private static void setProperty(int property, int field, int value)
    {
        // Field 0 and field 8 ignore the id. Unknown fields, and ids with no unit, change nothing.
        switch (field)
        {
            case 0:
                player.state = value;
                break;
            case 1:
            {
                Sprite sprite;
                if ((sprite = findUnitById(property)) != null)
                {
                    if (sprite.kind == 0)
                    {
                        sprite.setAction(value);
                    }
                    else if (sprite.kind == 2)
                    {
                        sprite.setMode(value);
                    }
                    else if (sprite.kind == 12)
                    {
                        sprite.setState(value);
                    }
                    else if (sprite.kind == 9)
                    {
                        sprite.setState2(value);
                    }
                    else if (sprite.kind == 35)
                    {
                        sprite.setState4(value);
                    }
                    else if (sprite.kind == 31)
                    {
                        sprite.setState3(value);
                    }
                    else if (sprite.kind == 51)
                    {
                        sprite.setPatrolState(value);
                    }
                    else
                    {
                        sprite.state = value;
                    }
                }
            }
            break;
            case 2:
            {
                Sprite sprite;
                if ((sprite = findUnitById(property)) != null)
                {
                    sprite.setPosition(value, sprite.posY);
                }
            }
            break;
            case 3:
            {
                Sprite sprite;
                if ((sprite = findUnitById(property)) != null)
                {
                    sprite.setPosition(sprite.posX, value);
                }
            }
            break;
            case 4:
            {
                Sprite sprite;
                if ((sprite = findUnitById(property)) != null)
                {
                    // 16000 is the id that refers to the player, which needs
                    // the three-argument setPosition instead of setFacing.
                    if (property == 16000)
                    {
                        // If it's the player being updated
                        player.setPosition(player.posX, player.posY, value);
                    }
                    else
                    {
                        sprite.setFacing(value);
                    }
                }
            }
            break;
            case 5:
            {
                Sprite sprite;
                if ((sprite = findUnitById(property)) != null)
                {
                    sprite.startAnimation(value);
                }
            }
            break;
            case 6:
            {
                Sprite sprite;
                if ((sprite = findUnitById(property)) != null)
                {
                    sprite.animStep = value;
                }
            }
            break;
            case 7:
            {
                Sprite sprite;
                if ((sprite = findUnitById(property)) != null)
                {
                    sprite.speed = value;
                }
            }
            break;
            case 8:
                pendingArg = value;
                break;
        }
    }

    public static void resetPhase()
    {
        phase = 0;
    }

    public static void stepPhase()
    {
        switch (phase)
        {
            case 0:
                if (opponent != null && opponent.kind == 19)
                {
                    Sprite effect = newActor(13);
                    if (opponent.kind == 19)
                    {
                        effect.setup(player.posX, player.posY - 26, 10, 400);
                        // byteStats[0] indexes itemIconIds, so it must be 0..40 here.
                        effect.setTargets(itemIconIds[opponent.byteStats[0]], 1, opponent.byteStats[3]);
                    }
                    else
                    {
                        effect.setup(player.posX, player.posY - 26, 10, 400);
                    }
                    addActor(effect);
                    phase = 1;
                }
                else
                {
                    updateCamera(false);
                    player.setAction(7);
                }
                break;
            case 1:
                if (opponent != null && opponent.kind == 19)
                {
                    int frameId = sprites[player.spriteIndex].getFrameIndex(player.animId, player.animStep);
                    int[] coords = sprites[player.spriteIndex].anchorPoint(frameId, player.posX, player.posY, 0);
                    int dx = coords[0] - opponent.posX;
                    int dy = coords[1] - opponent.posY;
                    if (Math.abs(dx) < 10 && Math.abs(dy) < 10)
                    {
                        phase = 2;
                        playVoice(10, false);
                    }
                    else
                    {
                        // With isqrt as an integer square root, dist is eight times the distance
                        // and the step works out to about 10 pixels per axis length. For dx=30,
                        // dy=40: isqrt(160000)=400, speed=40960/3200=12, so x moves 360>>6=5 and y
                        // moves 480>>6=7. The earlier check keeps |dx| or |dy| at least 10 here,
                        // so dist is never zero.
                        int dist = isqrt(dx * dx + dy * dy << 6);
                        int speed = 40960 / (dist << 3);
                        opponent.posX += dx * speed >> 6;
                        opponent.posY += dy * speed >> 6;
                    }
                }
                else
                {
                    updateCamera(false);
                    player.setAction(7);
                }
                break;
            case 2:
                byte[] itemSlot;
                if (opponent != null && opponent.kind == 19)
                {
                    // A negative byteStats[0] adds nothing and leaves the unit in place; the camera
                    // and player are still reset.
                    if ((itemSlot = opponent.byteStats)[0] >= 0)
                    {
                        addResource(itemSlot[0], itemSlot[3]);
                        removeActor(opponent);
                    }
                    updateCamera(false);
                    player.setAction(7);
                }
                else
                {
                    updateCamera(false);
                    player.setAction(7);
                }
                break;
        }
    }

    public static void beginTurn()
    {
        phase = 0;
        followActor(opponent, 0, 0);
        playVoice(8, false);
    }

    public static void cancelSelection()
    {
        if (opponent == null)
        {
            return;
        }
        if (opponent.intStats == null)
        {
            return;
        }
        if (opponent.kind != 2)
        {
            return;
        }
        int[] controlData;
        // These values mirror updateDrag. A non-negative z takes the release values (z=-449,
        // 64,64,64,0), otherwise the out-of-range cancel values (0,0,0,64).
        if ((controlData = opponent.intStats)[5] >= 0)
        {
            controlData[5] = -449;
            controlData[6] = 64;
            controlData[7] = 64;
            controlData[8] = 64;
            controlData[9] = 0;
        }
        else
        {
            controlData[6] = 0;
            controlData[7] = 0;
            controlData[8] = 0;
            controlData[9] = 64;
        }
        phase = 3;
        opponent.activate(false);
        opponent = null;
        updateCamera(false);
        player.setAction(7);
    }

    public static void updateDrag()
    {
        int[] controlData = null;
        short[] spriteConfig = null;
        byte[] frameData = null;
        // Forcing phase 3 when there is no type-2 selection matters: cases 0 and 1 dereference
        // controlData, spriteConfig and frameData, while case 3 only resets the camera and player.
        if (opponent == null || opponent.kind != 2)
        {
            // If no selection, cancel
            phase = 3;
        }
        else
        {
            controlData = opponent.intStats;
            spriteConfig = opponent.shortStats;
            frameData = opponent.byteStats;
        }
        switch (phase)
        {
            case 0:
            {
                opponent.initPosition();
                controlData[6] = 64;
                controlData[7] = 64;
                controlData[8] = 64;
                controlData[9] = 0;
                frameData[6] = 3;
                frameData[7] = 0;
                frameData[8] = 32;
                int cx = opponent.posX;
                int cy = opponent.posY;
                int[] pc;
                (pc = player.intStats)[4] = cx;
                pc[5] = cy;
                Sprite selSprite;
                (selSprite = newActor(13)).setup(player.posX, player.posY - 26, 10, 403);
                addActor(selSprite);
                phase = 1;
                return;
            }
            case 1:
            {
                if (player.faceTowards(opponent.posX, opponent.posY))
                {
                    // The frame is saved and restored around startAnimation, so turning keeps the
                    // current frame index. Animations 12..15 follow the facing in byteStats[0].
                    int savedR2 = player.animStep;
                    player.startAnimation(12 + player.byteStats[0]);
                    player.animStep = savedR2;
                }
                if (opponent.state != 1)
                {
                    controlData[9] = 256;
                    phase = 3;
                }
                int centerX = controlData[3];
                int centerY = controlData[4];
                int z = controlData[5];
                // shortStats[2] must be non-zero. A larger value gives a slower cursor; for example,
                // shortStats[2]=64 moves the centre 128 per tick.
                int radius = 64 + 4096 / spriteConfig[2];
                // Each mask tests two bits, so either bit of the pair moves the centre. The same
                // four masks are used by the slide and aim loops.
                if ((heldMask & 0x804) != 0)
                {
                    centerX = Math.max(-1024, centerX - radius);
                }
                if ((heldMask & 0x2008) != 0)
                {
                    centerX = Math.min(1024, centerX + radius);
                }
                if ((heldMask & 0x201) != 0)
                {
                    centerY = Math.max(-1024, centerY - radius);
                }
                if ((heldMask & 0x8002) != 0)
                {
                    centerY = Math.min(1024, centerY + radius);
                }
                // The clamp above stops at exactly ±1024, so holding a direction until the limit
                // always ends the drag here.
                if (Math.abs(centerX) >= 1024 || Math.abs(centerY) >= 1024)
                {
                    // If drag range exhausted, cancel
                    controlData[6] = 0;
                    controlData[7] = 0;
                    controlData[8] = 0;
                    controlData[9] = 64;
                    phase = 3;
                }
                // Later checks overwrite phase, so a release on this tick sets phase 2 even if the
                // state or range checks above already chose phase 3.
                if (isReleased(4112))
                {
                    z = -449;
                    phase = 2;
                }
                controlData[3] = centerX;
                controlData[4] = centerY;
                controlData[5] = z;
                int[] controlData2 = player.intStats;
                // Fade the marker from white towards red as the offset grows
                int dist = Math.max(0, 250 - (Math.max(Math.abs(centerX), Math.abs(centerY)) << 8) / 1024);
                controlData2[3] = 16711680 | dist << 8 | dist;
                return;
            }
            case 2:
                // The drag finishes only once controlData[2] drops below 64. Without a selection
                // it finishes at once.
                int frameOffset = controlData != null ? controlData[2] >> 6 : 0;
                if (frameOffset > 0)
                {
                    return;
                }
                break;
            case 3:
                break;
            default:
                return;
        }
        updateCamera(false);
        player.setAction(7);
    }

    public static void spawnProjectile()
    {
        phase = 0;
        Sprite projectile;
        if ((projectile = findUnitById(allocateUnit(36))) != null)
        {
            projectile.spriteIndex = 35;
            projectile.speed = 2;
            int spawnX = player.posX;
            int spawnY = player.posY;
            byte facing;
            // Facing 0..3 steps 30 pixels up, right, down or left, with speed 832 along that axis,
            // which matches the ±832 limits in updateSlide.
            switch (facing = player.byteStats[0])
            {
                case 0:
                    spawnY -= 30;
                    projectile.intStats[1] = -832;
                    break;
                case 1:
                    spawnX += 30;
                    projectile.intStats[0] = 832;
                    break;
                case 2:
                    spawnY += 30;
                    projectile.intStats[1] = 832;
                    break;
                case 3:
                    spawnX -= 30;
                    projectile.intStats[0] = -832;
                    break;
            }
            projectile.startAnimation(facing);
            projectile.setPosition(spawnX, spawnY);
        }
        // Assigned even when allocation failed, so the slide loop then sees a null selection and
        // ends.
        opponent = projectile;
        followActor(projectile, 0, 0);
        playVoice(2, false);
    }

    public static void finishSprite()
    {
        if (opponent == null)
        {
            return;
        }
        Sprite playerSprite;
        // Only a type-36 unit, the kind spawnProjectile creates, is removed; the camera is reset
        // either way.
        if (opponent != null && opponent.kind == 36)
        {
            playerSprite = opponent;
            removeActor(playerSprite);
        }
        updateCamera(false);
    }

    public static void updateSlide()
    {
        int[] controlData = null;
        if (opponent == null)
        {
            phase = 3;
        }
        else
        {
            controlData = opponent.intStats;
        }
        switch (phase)
        {
            case 0:
            {
                int[] pc;
                (pc = player.intStats)[4] = opponent.posX;
                pc[5] = opponent.posY;
                phase = 1;
            }
            break;
            case 1:
            {
                if (player.faceTowards(opponent.posX, opponent.posY))
                {
                    int savedR3 = player.animStep;
                    player.startAnimation(12 + player.byteStats[0]);
                    player.animStep = savedR3;
                }
                int controlX = controlData[0];
                int controlY = controlData[1];
                if ((heldMask & 0x804) != 0)
                {
                    controlX = Math.max(-832, controlX - 128);
                }
                if ((heldMask & 0x2008) != 0)
                {
                    controlX = Math.min(832, controlX + 128);
                }
                if ((heldMask & 0x201) != 0)
                {
                    controlY = Math.max(-832, controlY - 128);
                }
                if ((heldMask & 0x8002) != 0)
                {
                    controlY = Math.min(832, controlY + 128);
                }
                controlData[0] = controlX;
                controlData[1] = controlY;
                int[] controlData2;
                (controlData2 = player.intStats)[4] = opponent.posX;
                controlData2[5] = opponent.posY - 40;
                // Same fade as the drag marker but scaled to the ±832 slide range. Offset 0 gives
                // 250, offset 416 gives 122, and offset 832 gives 250-256, which is clamped to 0.
                int alpha = Math.max(0, 250 - (Math.max(Math.abs(controlX), Math.abs(controlY)) << 8) / 832);
                controlData2[3] = 16711680 | alpha << 8 | alpha;
            }
            break;
            case 2:
            case 3:
                finishSprite();
                player.setAction(7);
                break;
        }
    }

    /**
     * Places a type-38 unit in front of the player; while that spot is blocked,
     * the unit is stepped back towards the player.
     */
    private static void spawnWaypoint()
    {
        Sprite accessory;
        if ((accessory = findUnitById(allocateUnit(38))) != null)
        {
            accessory.spriteIndex = 37;
            accessory.speed = 1;
            int ax = player.posX;
            int ay = player.posY;
            int dx = 0;
            int dy = 0;
            switch (player.byteStats[0])
            {
                case 0:
                    ay -= 20;
                    dy = 20;
                    break;
                case 1:
                    ax += 20;
                    dx = -20;
                    break;
                case 2:
                    ay += 20;
                    dy = -20;
                    break;
                case 3:
                    ax -= 20;
                    dx = 20;
                    break;
            }
            int adjusted = 0;
            // Each blocked spot steps the unit 20 pixels back towards the player. If it moved, the
            // player is turned to face it.
            while (isBlocked(ax, ay))
            {
                ax += dx;
                ay += dy;
                adjusted = 1;
            }
            int dir = Sprite.quadrantOf(ax - player.posX, ay - player.posY);
            accessory.setFacing(dir);
            accessory.setPosition(ax, ay);
            accessory.shortStats[0] = 0;
            accessory.state = 0;
            accessory.initSpeed();
            if (adjusted != 0)
            {
                player.setPosition(player.posX, player.posY, dir);
            }
            player.setAction(13);
        }
        Sprite accessorySprite = accessory;
        accessorySprite.activate(true);
        opponent = accessory;
        followActor(accessory, 0, 0);
        playVoice(8, false);
    }

    public static void reset()
    {
        hitCount2 = 0;
        // Sets the length of followTarget's phase-1 wait. enableFlag(0) is undone by
        // disableFlag(0) when followTarget finishes.
        activeCount = 7;
        pushX = 0;
        pushY = 0;
        phase = 0;
        enableFlag(0);
        playVoice(7, false);
    }

    public static void followTarget()
    {
        if (opponent == null || opponent.kind != 2)
        {
            phase = 4;
            playVoice(9, false);
        }
        int[] cdata = player.intStats;
        int cx = opponent.posX - dline;
        int cy = opponent.posY - skyColor;
        int offsetX = 0;
        int offsetY = 0;
        // Keeps the target point at least 27 pixels inside the view edges. For example, cx=10
        // gives offsetX=17, so the point is drawn at 27.
        if (cx < 27)
        {
            offsetX = 27 - cx;
        }
        else if (cx > Canvas2.viewWidth - 27)
        {
            offsetX = Canvas2.viewWidth - 27 - cx;
        }
        if (cy < 27)
        {
            offsetY = 27 - cy;
        }
        else if (cy > Canvas2.viewHeight - 27)
        {
            offsetY = Canvas2.viewHeight - 27 - cy;
        }
        switch (phase)
        {
            case 0:
            {
                phase = 1;
                Sprite effect;
                (effect = newActor(13)).setup(player.posX, player.posY - 26, 10, 402);
                addActor(effect);
                cdata[4] += offsetX;
                cdata[5] += offsetY;
            }
            break;
            case 1:
                // reset() sets activeCount to 7, so this wait lasts 7 ticks and phase 2 starts with
                // a timer of 0, rolling a velocity at once.
                if (--activeCount == 0)
                {
                    phase = 2;
                }
                break;
            case 2:
            {
                if (activeCount == 0)
                {
                    activeCount = 25;
                    short speed = 23;
                    int base = 0;
                    if (randomBelow(100) <= 100)
                    {
                        speed = opponent.shortStats[5];
                        base = 23;
                    }
                    // Speed is rerolled every 25 ticks. With shortStats[5]=50 the result is (0..49 +
                    // 23) / 25, that is 0 to 2 per tick on each axis, with a random sign.
                    velocityX = (randomBelow(speed) + base) / 25;
                    velocityY = (randomBelow(speed) + base) / 25;
                    int signX = randomBelow(2);
                    int signY = randomBelow(2);
                    if (signX == 0)
                    {
                        velocityX = -velocityX;
                    }
                    if (signY == 0)
                    {
                        velocityY = -velocityY;
                    }
                }
                --activeCount;
                // Steering builds up by one per tick to at most ±4. Reversing first halves the
                // opposite push, and with no key held the push halves each tick, truncating
                // towards zero.
                if ((heldMask & 0x804) != 0)
                {
                    if (pushX > 0)
                    {
                        pushX /= 2;
                    }
                    if (--pushX < -4)
                    {
                        pushX = -4;
                    }
                }
                else if ((heldMask & 0x2008) != 0)
                {
                    if (pushX < 0)
                    {
                        pushX /= 2;
                    }
                    if (++pushX > 4)
                    {
                        pushX = 4;
                    }
                }
                else
                {
                    pushX /= 2;
                }
                if ((heldMask & 0x201) != 0)
                {
                    if (pushY > 0)
                    {
                        pushY /= 2;
                    }
                    if (--pushY < -4)
                    {
                        pushY = -4;
                    }
                }
                else if ((heldMask & 0x8002) != 0)
                {
                    if (pushY < 0)
                    {
                        pushY /= 2;
                    }
                    if (++pushY > 4)
                    {
                        pushY = 4;
                    }
                }
                else
                {
                    pushY /= 2;
                }
                int ex = (cdata[4] += velocityX + pushX) - opponent.posX - offsetX;
                int ey = (cdata[5] += velocityY + pushY) - opponent.posY - offsetY;
                // The count rises on every tick that the aim is within 23 pixels of the on-screen
                // unit position. Outside, it falls only on even timer ticks.
                if (ex * ex + ey * ey < 23 * 23)
                {
                    ++hitCount2;
                }
                else if (activeCount % 2 == 0)
                {
                    --hitCount2;
                }
                // Reaching shortStats[4] succeeds and returning to 0 fails; both tests are equalities
                // against hitCount2.
                if (hitCount2 == opponent.shortStats[4])
                {
                    phase = 3;
                }
                else if (hitCount2 == 0)
                {
                    phase = 4;
                    playVoice(9, false);
                }
            }
            break;
            // There is no break, so success falls through into the shared cleanup of case 4.
            case 3:
                opponent.setMode(5);
                playVoice(6, false);
                opponent.activate(false);
            case 4:
                player.setAction(7);
                disableFlag(0);
                if (autoRepeat)
                {
                    enableFlag(2);
                    autoRepeat = false;
                }
                break;
        }
    }

    /**
     * Draws a progress arc around the selected unit and a marker at the player's aim point.
     */
    static void drawSelection(CanvasPainter canvas)
    {
        if (opponent == null || opponent.kind != 2)
        {
            return;
        }
        // For example, 5 hits out of shortStats[4]=20 gives 90 degrees. shortStats[4] must be non-zero.
        int selectedFractionOfCircle = 360 * hitCount2 / opponent.shortStats[4];
        int cx = opponent.posX - dline;
        int cy = opponent.posY - skyColor;
        int offsetX = 0;
        int offsetY = 0;
        if (cx < 27)
        {
            offsetX = 27 - cx;
        }
        if (cx > Canvas2.viewWidth - 27)
        {
            offsetX = Canvas2.viewWidth - 27 - cx;
        }
        if (cy < 27)
        {
            offsetY = 27 - cy;
        }
        else if (cy > Canvas2.viewHeight - 27)
        {
            offsetY = Canvas2.viewHeight - 27 - cy;
        }
        int centerX = cx + offsetX;
        int centerY = cy + offsetY;
        canvas.setThickness(65280);
        // Radii 23 to 26 draw a ring 4 pixels thick, each pass in arcs of at most 90 degrees.
        for (int radius = 23; radius < 27; ++radius)
        {
            int startAngle = 0;
            int arcRemaining = selectedFractionOfCircle;
            while (arcRemaining > 0)
            {
                canvas.drawArc(centerX - radius, centerY - radius, radius << 1, radius << 1, startAngle, Math.min(90, arcRemaining));
                startAngle += 90;
                arcRemaining -= 90;
            }
        }
        int[] cdata = player.intStats;
        sprites[51].drawFrame(0, centerX, centerY, 0);
        canvas.setThickness(16777215);
        // Five parallel diagonal strokes, 13 pixels long and shifted -2..2 on both axes, form a
        // thick marker at the aim point.
        for (int i = -2; i <= 2; ++i)
        {
            canvas.drawRect(cdata[4] - dline + i, cdata[5] - skyColor + i, cdata[4] - dline + i + 13, cdata[5] - skyColor + i + 13);
        }
    }

    public static void setActionType(int type)
    {
        actionType = type;
        player.byteStats[7] = 0;
        switch (type)
        {
            case 128:
                player.byteStats[7] = 12;
                break;
            case 2:
                player.byteStats[7] = 2;
                break;
            case 64:
                player.byteStats[7] = 20;
                // Action 64 costs 20, 17 from attackLevel 900 and 14 from 1000. Types not listed
                // leave byteStats[7] at 0.
                if (attackLevel >= 1000)
                {
                    player.byteStats[7] -= 6;
                }
                else if (attackLevel >= 900)
                {
                    player.byteStats[7] -= 3;
                }
                break;
            case 8192:
                player.byteStats[7] = 4;
                break;
            case 1:
                player.byteStats[7] = 1;
                break;
            case 32:
                player.byteStats[7] = 4;
                break;
            case 8:
                player.byteStats[7] = 5;
                break;
            case 16:
                player.byteStats[7] = 8;
                break;
            case 4096:
                player.byteStats[7] = 4;
                break;
            case 4:
                player.byteStats[7] = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Get icon index for a kind.
     *
     * @param kind kind value
     * @return icon index
     */
    public static int iconIndexFor(int kind)
    {
        int icon = 60;
        switch (kind)
        {
            case 2:
                icon = 58;
                break;
            case 13:
            case 1:
            case 10:
            case 4:
                icon = 61;
                break;
            case 0:
                icon = 57;
                break;
            // Kind 7 maps to 59 here but shares 48 with kinds 1, 4, 10 and 13 in iconIndexAltFor;
            // unlisted kinds give 60.
            case 7:
                icon = 59;
                break;
        }
        return icon;
    }

    /**
     * Get the alternative icon index for a kind.
     */
    public static int iconIndexAltFor(int kind)
    {
        int icon = 60;
        switch (kind)
        {
            case 2:
                icon = 51;
                break;
            default:
                break;
            case 13:
            case 1:
            case 10:
            case 4:
            case 7:
                icon = 48;
                break;
            case 0:
                icon = 54;
                break;
        }
        return icon;
    }

    /**
     * Spawns the actors for the current action type, starting at the player.
     */
    public static void drawActionIcons()
    {
        Sprite actionIcon = newActor(11);
        int frameIdx = sprites[player.spriteIndex].getFrameIndex(player.animId, player.animStep);
        int[] playerPixel;
        int actionX = (playerPixel = sprites[player.spriteIndex].anchorPoint(frameIdx, player.posX, player.posY, 0))[0];
        int actionY = playerPixel[1] + 29;
        int frame = 29;
        int actionFrame;
        switch (actionType)
        {
            case 4:
                actionFrame = 8;
                break;
            case 128:
                actionFrame = 14;
                break;
            case 32:
                actionFrame = 25;
                break;
            case 512:
                actionFrame = 13;
                break;
            default:
                actionFrame = 3;
                break;
            case 1:
                actionFrame = 2;
                break;
            case 8:
                actionFrame = 3;
                break;
            case 64:
                actionFrame = 17;
                break;
            case 256:
                actionFrame = 12;
                break;
            case 8192:
                actionFrame = 23;
                break;
            case 4096:
                actionFrame = 6;
                break;
            case 1048576:
                actionFrame = 16;
                break;
            case 131072:
                actionFrame = 9;
                break;
            case 2097152:
                actionFrame = 26;
                break;
            case 1024:
                actionFrame = 20;
                break;
            case 16:
                actionFrame = 1;
                break;
            case 2:
                actionFrame = 15;
                break;
            case 4194304:
                actionFrame = 0;
                break;
            case 32768:
                actionFrame = 30;
                break;
        }
        int fi = actionFrame;
        // actionFrame 6 comes only from actionType 4096. It uses frame 3 unless the selection rule
        // below sets 0.
        if (actionFrame == 6)
        {
            frame = 3;
        }
        if (opponent != null)
        {
            if (opponent.kind == 31 || opponent.kind == 32)
            {
                frame = 0;
            }
            else if (opponent.kind == 35)
            {
                frame = 0;
                // A type-35 selection with byteStats[2]==2 moves the aim point to that unit's anchor,
                // so every projectile below targets it.
                if (opponent.byteStats[2] == 2)
                {
                    int frameIdx2 = sprites[opponent.spriteIndex].getFrameIndex(opponent.animId, opponent.animStep);
                    int[] offset = sprites[opponent.spriteIndex].anchorPoint(frameIdx2, opponent.posX, opponent.posY, 0);
                    player.intStats[4] = offset[0];
                    player.intStats[5] = offset[1];
                }
            }
            else if (opponent.kind == 12 && opponent.state == 10)
            {
                frame = 0;
            }
        }
        // fi 13 comes only from actionType 512.
        if (fi == 13 && attackLevel >= 500)
        {
            // Two extra actors, offset to either side of the aim line
            int dxp = player.intStats[4] - actionX;
            // Adding 270 turns the aim angle a quarter circle, so the extra actors sit 30 pixels
            // to either side of the aim line. Dividing by 65536 treats sin and cos as 16.16 fixed
            // point; at angle 0, dxpr=0 and dypr=30.
            int angle = (atan2((long) (player.intStats[5] - actionY), (long) dxp) + 270) % 360;
            int dxpr = 30 * sin(angle) / 65536;
            int dypr = 30 * cos(angle) / 65536;
            Sprite actionActor = newActor(11);
            Sprite actionActor2 = newActor(11);
            actionActor.initNewSprite(fi, actionX, actionY, 29, player.intStats[4] - dxpr, player.intStats[5] - dypr, frame, 16000);
            actionActor2.initNewSprite(fi, actionX, actionY, 29, player.intStats[4] + dxpr, player.intStats[5] + dypr, frame, 16000);
            addActor(actionActor);
            addActor(actionActor2);
        }
        actionIcon.initNewSprite(fi, actionX, actionY, 29, player.intStats[4], player.intStats[5], frame, 16000);
        addActor(actionIcon);
        ++animTick;
        if (opponent != null && opponent.kind == 12)
        {
            opponent.reactToAttack(actionIcon);
        }
        int fi2 = actionType;
        short iconId;
        // lowestBit must return an index within the 29 entries of statusLabelIds; an entry of -1 means
        // no icon.
        if ((iconId = statusLabelIds[lowestBit(fi2)]) != -1)
        {
            Sprite actorX;
            int yp = player.posY - 26;
            int xp = player.posX;
            // If the icon would come within 22 pixels of the view top, it is moved down to player
            // height and to the side nearer the screen centre.
            if (yp - skyColor - 22 < 0)
            {
                yp = player.posY;
                if (xp - dline > Canvas2.width >> 1)
                {
                    xp -= 29;
                }
                else
                {
                    xp += 29;
                }
            }
            (actorX = newActor(13)).setup(xp, yp, 10, iconId);
            addActor(actorX);
        }
    }
}
