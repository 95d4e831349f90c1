/*
 * Runs one pseudo-3D road race stage. resetState loads a level in numbered steps, one per call,
 * and initLevel then places the player and samples the first window of track points. Each tick
 * handles weapon input or the post-event autopilot, moves the player, slides the track window,
 * pulls decorations into the active actor cache, updates the actors and layer intervals, and
 * onFrameEnd draws the frame. Most state is shared through static GameStage fields, and track
 * points live in a ring of segmentCount slots addressed modulo that count. Calls run as
 * initScreen, resetState until it returns true, then tick and onFrameEnd each frame, and setIdle
 * to release.
 */
import java.util.Vector;

public final class RoadRaceScene extends GameStage {
    /**
     * Polynomial coefficients of the track segment being sampled, shared by every addSegments
     * call. addSegments starts its parameter at 65536 or more, so its first sample always
     * recomputes them and no call depends on values left by an earlier one.
     */
    private static Vector3 tempVecA2 = new Vector3();
    private static Vector3 tempVecB2 = new Vector3();
    private static Vector3 tempVecC = new Vector3();

    /**
     * Setting up the screen also resets the loading step, so a new scene always starts resetState
     * at step 0.
     */
    public RoadRaceScene() {
        initScreen();
    }

    /**
     * Uses the whole screen as the view, but never lets the view be shorter than 320 pixels: a
     * shorter screen gets a 320-pixel view shifted up by the difference through a negative
     * scrollY. For a 280-pixel screen, scrollY becomes -40 and viewHeight 320. The track origin is
     * the horizontal centre.
     */
    public final void initScreen() {
        GameStage.scrollX = 0;
        GameStage.viewWidth = BaseGame.screenWidth;
        GameStage.scrollY = 0;
        GameStage.viewHeight = BaseGame.screenHeight;
        if (GameStage.viewHeight < 320) {
            GameStage.scrollY = GameStage.viewHeight - 320;
            GameStage.viewHeight = 320;
        }
        GameStage.trackOriginX = BaseGame.screenWidth >> 1;
        // stage2 is the loading step that resetState runs next.
        stage2 = 0;
        GameStage.state = 1;
    }

    /**
     * Prepares a loaded level for play; resetState calls it at step 12 right after applyLoadout,
     * whose reload times and target totals it reads. It clears run counters, allocates the track
     * point ring, puts the player near the start of segment 0 facing along it, samples every ring
     * slot, runs one pass of the same camera, track, actor and sort updates as tick, and activates
     * each layer that covers one of the first stepX sample positions.
     */
    private void initLevel() {
        // The run starts from the stored experience; exp then grows through addScore and
        // finishLevel during the level.
        GameStage.exp = GameStage.experience;
        GameStage.enemyBonus = 0;
        GameStage.dataBonus = 0;
        GameStage.enemiesKilled = 0;
        GameStage.bonusTargetsDestroyed = 0;
        GameStage.heavyTargetsDestroyed = 0;
        GameStage.dataCount = 0;
        GameStage.frameCounter = 0;
        GameStage.fireHeld = false;
        GameStage.playerDamaged = false;
        GameStage.bossAlive = false;
        GameStage.paused = false;
        GameStage.showHud = false;
        MenuScreen.showUpgradeHint = false;
        GameStage.weaponUses = 0;
        GameStage.ranksGained = 0;
        GameStage.usedWeaponMask = 0;
        // dataCount is 0 here and maxData was counted by applyLoadout, so the label starts as, for
        // example, "0/5".
        GameStage.hudLabel = GameStage.dataCount + "/" + GameStage.maxData;
        GameStage.bonusTimer = 0;
        GameStage.hudAnimFrame = 0;
        // hudAnimFrame serves as the selected weapon slot throughout: it indexes reloadTimes,
        // weaponSlots and weaponCooldowns. Starting at slot 0 loads that slot's full reload time.
        GameStage.reloadTimer = GameStage.reloadTimes[GameStage.hudAnimFrame];
        signalLayer = null;
        gateLayer = null;
        // clipRight is roadWidth scaled by percent95, and turnRate is that result scaled again by
        // percent90, both through MathUtil.multiply.
        GameStage.turnRate = MathUtil.multiply(GameStage.clipRight = MathUtil.multiply(GameStage.roadWidth, GameStage.percent95), GameStage.percent90);
        // pitch is the middle sector, scale the view width divided among the sectors, and centerX
        // the pixel position of the middle sector; centerY applies the same scale to roll.
        GameStage.pitch = GameStage.sectorCount >> 1;
        GameStage.scale = MathUtil.divide(GameStage.viewWidth << 16, GameStage.sectorCount);
        GameStage.centerX = MathUtil.multiply(GameStage.pitch, GameStage.scale) >> 16;
        GameStage.centerY = MathUtil.multiply(GameStage.roll, GameStage.scale) >> 16;
        // Each ring slot holds four vectors: [0] the world-space sample from addSegments, [1] that
        // point rotated into camera space, [2] the normalised heading toward the next sample, and
        // [3] the projected x and z with the projected road width stored in y.
        GameStage.trackPoints = new Vector3[GameStage.segmentCount][4];
        // Per-slot projection factor written by updateTrack; the slot at the horizon crossing gets
        // 65536.
        segmentScale = new int[GameStage.segmentCount];
        for (int i = 0; i < GameStage.segmentCount; i++) {
            GameStage.trackPoints[i][0] = new Vector3();
            GameStage.trackPoints[i][1] = new Vector3();
            GameStage.trackPoints[i][2] = new Vector3();
            GameStage.trackPoints[i][3] = new Vector3();
        }
        // tempVecA becomes the first control point of segment 0 and tempVecB the normalised
        // direction from it to the second control point; both are used to place and orient the
        // player below.
        GameStage.tempVecA.set(signSprites[0].values[0], signSprites[0].values[1], signSprites[0].values[2]);
        GameStage.tempVecB.set(signSprites[0].values[3], signSprites[0].values[4], signSprites[0].values[5]).subtract(signSprites[0].values[0], signSprites[0].values[1], signSprites[0].values[2]);
        GameStage.tempVecB.normalize3();
        // The player object is created once and kept across levels; the four start values are
        // passed to Sprite.addValue only on that first creation.
        if (GameStage.player == null) {
            GameStage.player = new BossController((byte) 1);
            Sprite.addValue(startX);
            Sprite.addValue(startY);
            Sprite.addValue(startZ);
            Sprite.addValue(startAngle);
        }
        GameStage.introTimer = 32;
        // During the intro the player's phase is percentOf with 10 of the second-to-last
        // threshold; tick switches it to percentOf with 100 when introTimer reaches 0.
        GameStage.player.phase = MathUtil.percentOf(BossController.thresholds[BossController.stageCount - 2], 10);
        GameStage.player.speed = 0;
        ((EscortShip) GameStage.player).modelId = (byte) startX;
        // startX through startAngle come from readTrackData; startX became the model id just above
        // and the other three are the createModels arguments.
        GameStage.player.createModels(startY, startZ, startAngle);
        GameStage.player.steer = 0;
        ((Actor) GameStage.player).trackIndex = 0;
        GameStage.player.angle = 0;
        ((EscortShip) GameStage.player).model.animState = 4;
        ((EscortShip) GameStage.player).model.frameStart = 0;
        ((EscortShip) GameStage.player).model.playing = true;
        ((EscortShip) GameStage.player).model.visible = true;
        ((EscortShip) GameStage.player).model.update();
        GameStage.introDelay = 140;
        // Ability levels index these tables with a +1 offset, so a level of -1 reads entry 0.
        byte healthLevel = GameStage.abilityLevels[5];
        byte energyLevel = GameStage.abilityLevels[6];
        GameStage.player.onPositioned(GameStage.healthByLevel[healthLevel + 1], GameStage.energyByLevel[energyLevel + 1]);
        GameStage.level = rankForExperience(GameStage.exp);
        // offset 4 << 16 and lift 3 << 16 are 4.0 and 3.0 in 16.16; the position is zeroed first,
        // so the start point comes out as the first control point plus four units along tempVecB.
        int offsetSteps = 4;
        int offset = 4 << 16;
        int liftSteps = 3;
        int lift = 3 << 16;
        GameStage.player.pos.set(0, 0, 0);
        GameStage.player.pos.scale(MathUtil.abs(lift));
        ((EscortShip) GameStage.player).scratch.set(GameStage.tempVecB).scale(offset);
        GameStage.player.pos.add(((EscortShip) GameStage.player).scratch).add(GameStage.tempVecA);
        ((EscortShip) GameStage.player).scratch.set(GameStage.tempVecB);
        GameStage.player.velocity2.set(GameStage.tempVecB).normalize2();
        // objectList holds what is drawn this frame, objectCache the active actors, and objectPool
        // the survivors that updateSprites collects before copying them back into objectCache;
        // each is created with 64 entries.
        GameStage.objectList = new ObjectStack(64);
        GameStage.objectCache = new ObjectStack(64);
        GameStage.objectPool = new ObjectStack(64);
        // -1 in both decoration indices means no visible window yet, so updateVisibleRange starts
        // its search at entry 0 and updateObjects skips its walk.
        cullBottom = -1;
        cullTop = -1;
        // segmentCursorA = stepY marks the slot where track segment 0 begins, and currentSegment
        // the last filled slot. segmentCursorC is held at 100 because addSegments records a lap
        // marker only while it is negative; tick sets it to -1 when the intro ends.
        GameStage.segmentCursorA = GameStage.stepY;
        GameStage.currentSegment = GameStage.segmentCount - 1;
        GameStage.segmentCursorC = 100;
        // The first sample lies stepY sample steps before the end of the looped track (clipBottom
        // is its length), so slots 0 to stepY-1 cover the stretch behind the start line and
        // segment 0 begins in slot stepY. With stepY 10 and frameTick 0x8000 the first sample is
        // five segments before the end.
        addSegments(GameStage.clipBottom - GameStage.stepY * GameStage.frameTick, 0, GameStage.segmentCount);
        GameStage.updateObjectHeight((Actor) GameStage.player);
        GameStage.registerPlayer(GameStage.player);
        // Same order as in tick: the camera pose comes first because updateTrack, rotateInto and
        // the actor updates all project through it, and sortSprites must follow initCamera, which
        // pushes the player.
        updateCameraPose(GameStage.player.pos, ((EscortShip) GameStage.player).scratch);
        rotateInto(GameStage.player.pos, ((Actor) GameStage.player).oldPos);
        updateTrack(GameStage.player);
        // cullRight is the far edge of the sample window, one window length of stepX steps past
        // cullLeft.
        cullRight = cullLeft + GameStage.stepX * GameStage.frameTick;
        updateVisibleRange();
        updateObjects();
        updateSprites();
        initCamera();
        sortSprites();
        // For each layer, takes the first of the stepX initial sample positions it covers and
        // activates it with that step as its start segment; a layer covering none stays inactive
        // until tick finds it at the window's far edge.
        for (int i = 0; i < layers.length; i++) {
            Interval interval = layers[i];
            for (int step = 0; step < GameStage.stepX; step++) {
                if (isLayerActive(interval, step * GameStage.frameTick)) {
                    activateInterval(interval, step);
                    break;
                }
            }
        }
    }

    /**
     * Draws one frame onto the root graphics: road, then either the menu or the track, then the
     * optional line cells, then the loading screen or HUD, then the backdrop. Nothing is drawn
     * once gameOver is set.
     */
    protected final void onFrameEnd() {
        GameStage.renderer = PlatformUtil.getRoot();
        if (GameStage.gameOver) {
            return;
        }
        // The road and track are drawn shifted by scrollY, which is negative on screens shorter
        // than 320 pixels; the shift is undone before the overlays.
        GameStage.renderer.translate(0, GameStage.scrollY);
        drawRoad(GameStage.renderer);
        if (GameStage.cheatMenu) {
            drawMenu(GameStage.renderer);
            return;
        }
        drawTrack(GameStage.renderer);
        GameStage.renderer.translate(0, -GameStage.scrollY);
        Graphics2 graphics = GameStage.renderer;
        RoadRaceScene self = this;
        // Each cell is a five-int record written by tick and drawn as a line between its
        // projections at depths [i+3] and [i+4], clipped to the view. cellCount counts ints, so a
        // count of 23 draws the records starting at 0, 5, 10, 15 and 20.
        if (showCells) {
            graphics.setClip(0, GameStage.scrollY, GameStage.viewWidth, GameStage.viewHeight);
            for (int i = 0; i < cellCount; i += 5) {
                graphics.setColor(cellData[i]);
                int cellY = cellData[i + 1];
                int cellX = cellData[i + 2];
                int nearZ = cellData[i + 3];
                int screenY = projectY(cellY, nearZ);
                int screenX = projectX(cellX, nearZ);
                int farZ = cellData[i + 4];
                int screenY2 = projectY(cellY, farZ);
                graphics.drawLine(screenX, screenY, projectX(cellX, farZ), screenY2);
            }
        }
        // lapTimerA is positive only after startRaceEvent, so the loading screen replaces the HUD
        // during the end-of-run countdown.
        if (GameStage.lapTimerA > 0) {
            GameStage.drawLoadingScreen(GameStage.renderer);
        } else {
            GameStage.drawHud(GameStage.renderer);
        }
        GameStage.drawBackdrop(GameStage.renderer);
    }

    /**
     * Scales value by depth over 1024 and offsets it by the screen centre row set in resetState
     * step 21.
     */
    private static int projectY(int value, int depth) {
        return (value * depth >> 10) + centerY2;
    }

    /**
     * Offsets depth times value by the screen centre column set in resetState step 21.
     */
    private static int projectX(int value, int depth) {
        return depth * value + centerX2 + (depth * 0 >> 10);
    }

    /**
     * Advances one frame. While lapTimerA is negative it handles weapon fire and selection and
     * counts timers down; otherwise it steers the player along the track, slows it to its phase
     * and counts lapTimerA up to startLap. Then it moves the player, checks the lap marker,
     * rebuilds the draw list, slides the track and decoration windows, updates actors and layer
     * intervals and refreshes the line cells. An open cheat menu takes all input instead.
     */
    public final void tick() {
        if (GameStage.cheatMenu) {
            handleMenuInput();
            return;
        }
        GameStage.frameCounter++;
        GameStage.bonusTimer--;
        // introTimer counts down from 32 set in initLevel; at exactly 0 the player gets its full
        // phase, its model animState returns to 0, and segmentCursorC becomes -1 so the next wrap
        // to segment 0 in addSegments records the lap marker.
        if (GameStage.introTimer > 0 && --GameStage.introTimer == 0) {
            GameStage.player.phase = MathUtil.percentOf(BossController.thresholds[BossController.stageCount - 2], 100);
            ((EscortShip) GameStage.player).model.animState = 0;
            GameStage.segmentCursorC = -1;
        }
        GameStage self = this;
        // resetState step 23 sets lapTimerA to -1 for racing; startRaceEvent sets it to 1 and the
        // else branch counts it upward.
        if (GameStage.lapTimerA < 0) {
            // Camera input uses bits 2 and 4 of both fresh and held input.
            GameStage.updateCamera((GameStage.inputMask | GameStage.inputState) & 6);
            // 0x19 covers the three actions below, but each is tested with ==, so a frame with any
            // other bit also set in inputMask performs none of them.
            if ((GameStage.inputMask & 0x19) != 0) {
                if (GameStage.inputMask == 1) {
                    GameStage self1 = self;
                    // Fire pressed while reloading only records depthLimit in segmentLevel; a
                    // reloadTimer at 0 or below counts as ready, since it keeps counting down past
                    // zero.
                    if (GameStage.reloadTimer > 0) {
                        self1.segmentLevel = self1.depthLimit;
                    } else {
                        // The weapon type of the selected slot picks the behaviour; a type outside
                        // 4 to 8 does nothing, yet the current reloadTimer is still stored as that
                        // slot's cooldown below.
                        switch (GameStage.weaponSlots[GameStage.hudAnimFrame]) {
                            case 4:
                                // A null origin with limit -1 skips the range test in findTarget,
                                // so this picks the highest-priority live target anywhere ahead.
                                // With no target the shot goes to a point seven track samples
                                // ahead and 100000 higher in z, and weaponUses is not counted.
                                targetObject = findTarget(null, -1L);
                                if (targetObject != null) {
                                    self1.weapon0Shot.attach(targetObject, GameStage.playerShieldTimer);
                                    registerObject(self1.weapon0Shot);
                                    GameStage.weaponUses++;
                                } else {
                                    self1.segmentLevel = self1.depthLimit;
                                    self1.aimPoint.pos.set(GameStage.getSegmentPoint(((Actor) GameStage.player).trackIndex + 7, 0));
                                    ((Actor) self1.aimPoint).trackIndex = ((Actor) GameStage.player).trackIndex + 7;
                                    self1.aimPoint.pos.add(0, 0, 100000);
                                    self1.weapon0Shot.attach(self1.aimPoint, GameStage.playerShieldTimer);
                                    registerObject(self1.weapon0Shot);
                                }
                                GameStage.usedWeaponMask |= 1;
                                GameStage.reloadTimer = GameStage.reloadTimes[GameStage.hudAnimFrame];
                                GameStage.queueSound(11);
                                break;
                            case 5:
                                // This weapon searches within weapon1RangeSq of the player and
                                // fires only when weapon1Shot.isReady(); otherwise nothing
                                // changes, including the reload. A target at level 18 or 19, or
                                // none, sends the shot to a point five samples ahead without
                                // counting a use.
                                targetObject = findTarget(GameStage.player.pos, GameStage.weapon1RangeSq);
                                if (self1.weapon1Shot.isReady()) {
                                    if (targetObject == null || targetObject.level == 18 || targetObject.level == 19) {
                                        self1.segmentLevel = self1.depthLimit;
                                        self1.aimPoint.pos.set(GameStage.getSegmentPoint(((Actor) GameStage.player).trackIndex + 5, 0));
                                        ((Actor) self1.aimPoint).trackIndex = ((Actor) GameStage.player).trackIndex + 5;
                                        self1.weapon1Shot.attach(self1.aimPoint, GameStage.playerShieldTimer);
                                        registerObject(self1.weapon1Shot);
                                    } else {
                                        self1.weapon1Shot.attach(targetObject, GameStage.playerShieldTimer);
                                        registerObject(self1.weapon1Shot);
                                        GameStage.weaponUses++;
                                    }
                                    GameStage.usedWeaponMask |= 2;
                                    GameStage.reloadTimer = GameStage.reloadTimes[GameStage.hudAnimFrame];
                                    GameStage.queueSound(10);
                                }
                                break;
                            case 6:
                                // Deploys the vehicle only while it is not already in the active
                                // cache; it is stopped, placed at track height, projected and
                                // pushed straight into this frame's draw list before joining the
                                // cache.
                                if (!self1.vehicle.cached) {
                                    self1.vehicle.stop();
                                    GameStage.updateObjectHeight(self1.vehicle);
                                    self1.rotateInto(self1.vehicle.pos, ((Actor) self1.vehicle).oldPos);
                                    GameStage.objectList.push(self1.vehicle);
                                    GameStage.reloadTimer = GameStage.reloadTimes[GameStage.hudAnimFrame];
                                    GameStage.weaponUses++;
                                    GameStage.usedWeaponMask |= 4;
                                    GameStage.queueSound(9);
                                    registerObject(self1.vehicle);
                                    break;
                                }
                                self1.segmentLevel = self1.depthLimit;
                                break;
                            case 7:
                                // Starts the shield for weaponDurations[1] frames; the same timer
                                // is what weapons 4 and 5 pass to attach.
                                GameStage.playerShieldTimer = GameStage.weaponDurations[1];
                                ((EscortShip) GameStage.player).model.animState = 3;
                                ((EscortShip) GameStage.player).model.update();
                                GameStage.reloadTimer = GameStage.reloadTimes[GameStage.hudAnimFrame];
                                GameStage.weaponUses++;
                                GameStage.usedWeaponMask |= 8;
                                GameStage.queueSound(7);
                                break;
                            case 8: {
                                // Stuns every actor in the active cache, and the player as well,
                                // for weaponDurations[2] frames.
                                int stunFrames = GameStage.weaponDurations[2];
                                GameStage.reloadTimer = GameStage.reloadTimes[GameStage.hudAnimFrame];
                                for (int i = 0; i < GameStage.objectCache.count(); i++) {
                                    Actor actor;
                                    (actor = GameStage.objectCache.get(i)).stun(stunFrames);
                                }
                                GameStage.player.stun(stunFrames);
                                GameStage.weaponUses++;
                                GameStage.usedWeaponMask |= 0x10;
                                GameStage.queueSound(8);
                                break;
                            }
                            default:
                                break;
                        }
                        // Saving the reload as the slot's own cooldown lets switching away and
                        // back keep the remaining wait; every cooldown counts down each frame
                        // below.
                        GameStage.weaponCooldowns[GameStage.hudAnimFrame] = GameStage.reloadTimer;
                    }
                }
                // Next weapon: walks forward from the current slot, skipping slots whose ability
                // level is -1 and wrapping past the end. With slot 1 selected, abilityLevels[2] ==
                // -1 and slot 3 unlocked, the loop moves to 2 and the final increment selects 3;
                // from the last slot it wraps to -1 and checks slot 0 first.
                if (GameStage.inputMask == 8) {
                    if (GameStage.hudAnimFrame + 1 >= GameStage.weaponSlots.length)
                        GameStage.hudAnimFrame = -1;
                    while (GameStage.abilityLevels[GameStage.hudAnimFrame + 1] == -1) {
                        GameStage.hudAnimFrame++;
                        if (GameStage.hudAnimFrame + 1 >= GameStage.weaponSlots.length)
                            GameStage.hudAnimFrame = -1;
                    }
                    GameStage.hudAnimFrame++;
                    GameStage.reloadTimer = GameStage.weaponCooldowns[GameStage.hudAnimFrame];
                } else if (GameStage.inputMask == 16) {
                    // Previous weapon: the mirror of the step above, wrapping from slot 0 to the
                    // last slot before checking.
                    if (GameStage.hudAnimFrame - 1 < 0) {
                        GameStage.hudAnimFrame = GameStage.weaponSlots.length;
                    }
                    while (GameStage.abilityLevels[GameStage.hudAnimFrame - 1] == -1) {
                        GameStage.hudAnimFrame--;
                        if (GameStage.hudAnimFrame - 1 < 0)
                            GameStage.hudAnimFrame = GameStage.weaponSlots.length;
                    }
                    GameStage.hudAnimFrame--;
                    GameStage.reloadTimer = GameStage.weaponCooldowns[GameStage.hudAnimFrame];
                }
            }
            // Clearing inputMask makes each press act once. All timers then drop by one per frame
            // with no lower bound; reloadTimer is tested only against zero.
            GameStage.inputMask = 0;
            GameStage.reloadTimer--;
            self.segmentLevel--;
            GameStage.playerShieldTimer--;
            for (int i = 0; i < GameStage.weaponCooldowns.length; i++) {
                GameStage.weaponCooldowns[i]--;
            }
        } else {
            // Autopilot after a race event: the player heads for the point getSegmentPoint gives
            // two samples past segOffset at the current angle. angle relaxes by 10 per frame while
            // beyond ±10 and is then left alone, so 25 becomes 15, then 5, and stays 5; steer
            // relaxes by 1 toward 0.
            int targetSegment = GameStage.player.segOffset + 2;
            int velocityZ = GameStage.player.velocity2.z;
            if (GameStage.player.angle > 10) {
                GameStage.player.angle -= 10;
            }
            if (GameStage.player.angle < -10) {
                GameStage.player.angle += 10;
            }
            if (GameStage.player.steer > 0) {
                GameStage.player.steer--;
            }
            if (GameStage.player.steer < 0) {
                GameStage.player.steer++;
            }
            GameStage.player.velocity2.set(GameStage.getSegmentPoint(targetSegment, GameStage.player.angle)).subtract(GameStage.player.pos).normalize2();
            // Only the horizontal heading is retargeted; the vertical component is restored after
            // normalising.
            GameStage.player.velocity2.z = velocityZ;
            // startRaceEvent sets phase to 0, so speed drops by twice speeds[0] per frame and is
            // clamped at phase rather than going below it.
            if (GameStage.player.speed > GameStage.player.phase) {
                GameStage.player.speed -= 2 * BossController.speeds[0];
                if (GameStage.player.speed < GameStage.player.phase) {
                    GameStage.player.speed = GameStage.player.phase;
                }
            }
            // When the count reaches startLap, 40 or 25 as set by startRaceEvent, the stored
            // result goes to setReady and the stage is reset; the == test makes this happen once.
            GameStage.lapTimerA++;
            if (GameStage.lapTimerA == GameStage.startLap) {
                GameStage.setReady(GameStage.pendingCount);
                GameStage.resetStage();
            }
        }
        GameStage.player.tick();
        GameStage.updateObjectHeight((Actor) GameStage.player);
        GameStage.updatePlayerPhysics(GameStage.player);
        // The lap marker from addSegments triggers the finish event once the player's span from
        // trackAnchor to segOffset covers it; startRaceEvent ignores further calls while lapTimerA
        // is positive.
        if (GameStage.player.trackAnchor <= GameStage.segmentCursorC && GameStage.segmentCursorC <= GameStage.player.segOffset) {
            startRaceEvent(1);
        }
        // The draw list is rebuilt from scratch every frame by the steps below.
        GameStage.objectList.clearAll();
        // The aim point is projected only while it is not behind the player; its screen x and z
        // are its camera-space x and z scaled by horizon over depth.
        if (((Actor) aimPoint).trackIndex >= ((Actor) GameStage.player).trackIndex) {
            rotateInto(aimPoint.pos, ((Actor) aimPoint).oldPos);
            int factor = MathUtil.divide(GameStage.horizon, ((Actor) aimPoint).oldPos.y);
            ((Actor) aimPoint).screenPos.x = MathUtil.multiply(factor, ((Actor) aimPoint).oldPos.x);
            ((Actor) aimPoint).screenPos.z = MathUtil.multiply(factor, ((Actor) aimPoint).oldPos.z);
        }
        RoadRaceScene self2 = this;
        // Order matters: the camera pose must be set before updateTrack rotates track points, the
        // window must move before decorations are scanned, and sorting needs the player pushed by
        // initCamera.
        updateCameraPose(GameStage.player.pos, ((EscortShip) GameStage.player).scratch);
        self2.updateTrack(GameStage.player);
        self2.updateVisibleRange();
        self2.rotateInto(GameStage.player.pos, ((Actor) GameStage.player).oldPos);
        self2.updateObjects();
        self2.updateSprites();
        initCamera();
        sortSprites();
        RoadRaceScene self3 = this;
        // Layers are tested at cullRight, the far edge of the window. An inactive layer that comes
        // into range opens at the current segment; an open layer that leaves range is closed at
        // the current segment, and once that end falls behind startSegment it is switched off and
        // cleared from every slot that holds it.
        for (int i = 0; i < self3.layers.length; i++) {
            Interval interval;
            boolean inRange = isLayerActive(interval = self3.layers[i], self3.cullRight);
            if (!interval.active) {
                if (inRange) {
                    self3.activateInterval(interval, GameStage.currentSegment);
                }
            } else {
                // endSegment is Integer.MAX_VALUE only for a layer still open, so a layer is
                // closed once.
                if (!inRange && interval.endSegment == Integer.MAX_VALUE) {
                    interval.endSegment = GameStage.currentSegment;
                    // For a layer with bit 0x800, closing swaps the background images: altA
                    // restores the default car sprite and skyColor2, otherwise the layer's own
                    // image and its colour index (when not negative) apply; altB likewise picks
                    // the road sprite or the layer's second image. Tile sizes are recomputed from
                    // the new image widths, or 0 when an image is null.
                    if ((interval.flags & 0x800) != 0) {
                        if (interval.altA) {
                            self3.carSprite = self3.defaultCarSprite;
                            GameStage.skyColor = GameStage.skyColor2;
                        } else {
                            self3.carSprite = interval.spriteA;
                            if (interval.colorIndex >= 0) {
                                GameStage.skyColor = interval.colorIndex;
                            }
                        }
                        if (interval.altB) {
                            self3.wallSprite = self3.roadSprite;
                        } else {
                            self3.wallSprite = interval.spriteB;
                        }
                        if (self3.carSprite != null) {
                            self3.carSprite.image.getHeight();
                        }
                        self3.tileWidth = self3.carSprite != null ? self3.carSprite.image.getWidth() : 0;
                        if (self3.wallSprite != null) {
                            self3.wallSprite.image.getHeight();
                        }
                        self3.tileHeight = self3.wallSprite != null ? self3.wallSprite.image.getWidth() : 0;
                    }
                }
                if (interval.endSegment < GameStage.startSegment) {
                    interval.active = false;
                    if (interval == self3.signalLayer) {
                        self3.signalLayer = null;
                    }
                    if (interval == self3.roofLayer) {
                        self3.roofLayer = null;
                    }
                    if (interval == self3.gateLayer) {
                        self3.gateLayer = null;
                    }
                    if (interval == self3.wallLayer) {
                        self3.wallLayer = null;
                    }
                    if (interval == self3.rampLayer) {
                        self3.rampLayer = null;
                    }
                    if (interval == self3.edgeLayer) {
                        self3.edgeLayer = null;
                    }
                    if (interval == self3.carState) {
                        self3.carState = null;
                    }
                    if (interval == self3.fxLayer) {
                        self3.fxLayer = null;
                    }
                    if (interval == self3.skyLayer) {
                        self3.skyLayer = null;
                    }
                }
            }
        }
        // Line cells are shown only while racing after the intro. The number of active actors caps
        // how many ints of cellData are used: 40, 30, 20 or 10 for 0 to 3 actors; four or more
        // hide and empty the cells and end the frame here, still clearing input.
        if (GameStage.lapTimerA <= 0 && GameStage.introTimer <= 0) {
            int base = 0;
            int spawnLimit;
            switch (GameStage.objectCache.count()) {
                case 0:
                    spawnLimit = base + 40;
                    break;
                case 1:
                    spawnLimit = base + 30;
                    break;
                case 2:
                    spawnLimit = base + 20;
                    break;
                case 3:
                    spawnLimit = base + 10;
                    break;
                default:
                    showCells = false;
                    cellCount = 0;
                    GameStage.clearInput();
                    return;
            }
            showCells = true;
            // cellCount grows by one int per frame until it reaches the cap.
            if (spawnLimit > cellCount) {
                cellCount++;
            }
            int parity;
            // Records alternate by frame: on even cellFrame the records at ints 0, 10, 20 and 30
            // get a new colour, a random offset centred on zero, a sign of 1 or -1 from that
            // offset's parity, and a new random near depth; on odd frames the records at 5, 15, 25
            // and 35 do. A negative odd offset also gives 1, because its remainder is -1, not 0.
            for (int cell = (parity = cellFrame % 2) * 5; cell < cellCount; cell += 10) {
                cellData[cell] = ColorTables.stripeColors[cell / 5];
                int randomValue = CodecUtil.randomRange(0, spawnRange);
                int cellX = randomValue - spawnOffset;
                cellData[cell + 1] = cellX;
                cellData[cell + 2] = cellX % 2 == 0 ? -1 : 1;
                cellData[cell + 3] = CodecUtil.randomRange(spawnMin, spawnMax);
            }
            // Records not refreshed this frame move their near depth to their previous far depth.
            for (int cell = (1 - parity) * 5; cell < cellCount; cell += 10) {
                cellData[cell + 3] = cellData[cell + 4];
            }
            // All eight records then get far = near + (spawnMax - spawnMin), which is 20 on a
            // 240-pixel-wide screen.
            for (int cell = 0; cell < 40; cell += 5) {
                cellData[cell + 4] = cellData[cell + 3] + (spawnMax - spawnMin);
            }
            cellFrame++;
        } else {
            showCells = false;
            cellCount = 0;
        }
        GameStage.clearInput();
    }

    /**
     * Starts the end-of-run sequence once: a call while lapTimerA is already positive returns
     * false. Zero phase makes tick's autopilot brake the player to a stop while lapTimerA counts
     * up to startLap, after which result is passed to setReady. Results 1 and 3 get the 40-frame
     * sequence with animation 5, sound 14 and string 89; any other result gets 25 frames, sound 13
     * and string 104.
     */
    public static boolean startRaceEvent(int result) {
        if (GameStage.lapTimerA > 0) {
            return false;
        }
        GameStage.pendingCount = result;
        GameStage.player.phase = 0;
        GameStage.lapTimerA = 1;
        if (result == 1 || result == 3) {
            GameStage.startLap = 40;
            ((EscortShip) GameStage.player).model.frameStart = 0;
            ((EscortShip) GameStage.player).model.playing = true;
            ((EscortShip) GameStage.player).model.animState = 5;
            ((EscortShip) GameStage.player).model.update();
            GameStage.queueSound(14);
            Input.show(BaseGame.strings[89], BaseGame.screenWidth >> 1, BaseGame.screenHeight >> 1, BaseGame.screenWidth - 36, 4, 3);
        } else {
            GameStage.startLap = 25;
            GameStage.queueSound(13);
            Input.show(BaseGame.strings[104], BaseGame.screenWidth >> 1, BaseGame.screenHeight >> 1, BaseGame.screenWidth - 36, 4, 3);
        }
        return true;
    }

    // An interval whose end lies before its start wraps around the end of the track.
    private static boolean isLayerActive(Interval interval, int position) {
        // Both ends are inclusive. With start 0x50000 and end 0x10000, positions from 0x50000 to
        // the end of the track and from 0 to 0x10000 are covered, so 0x60000 is inside and 0x30000
        // is not.
        int start = interval.start;
        int end = interval.end;
        if (end < start && (position >= start || position <= end) || start <= position && position <= end)
            return true;
        else
            return false;
    }

    /**
     * One interval can fill several slots, chosen by groups of flag bits; a slot already holding
     * this interval is left as it is. The wall slot keeps a history: a new wall interval pushes
     * the previous wall into rampLayer and the previous ramp into edgeLayer. Whenever the interval
     * ends up active, it records segment as its start and an open end that tick later closes.
     */
    private void activateInterval(Interval interval, int segment) {
        if ((interval.flags & 0xe) != 0 && signalLayer != interval) {
            signalLayer = interval;
            interval.active = true;
        }
        if ((interval.flags & 0x70) != 0 && roofLayer != interval) {
            roofLayer = interval;
            interval.active = true;
        }
        if ((interval.flags & 1) != 0 && gateLayer != interval) {
            gateLayer = interval;
            interval.active = true;
        }
        if ((interval.flags & 0x380) != 0 && wallLayer != interval) {
            edgeLayer = rampLayer;
            rampLayer = wallLayer;
            wallLayer = interval;
            interval.active = true;
        }
        if ((interval.flags & 0x400) != 0 && carState != interval) {
            carState = interval;
            interval.active = true;
        }
        if ((interval.flags & 0x800) != 0 && fxLayer != interval) {
            fxLayer = interval;
            interval.active = true;
        }
        if ((interval.flags & 0x1000) != 0 && skyLayer != interval) {
            skyLayer = interval;
            interval.active = true;
        }
        if (interval.active) {
            interval.startSegment = segment;
            interval.endSegment = Integer.MAX_VALUE;
        }
    }

    /**
     * Chooses among cached actors that are alive (bars above 0), have level 9 to 18, 20 or 21, and
     * lie strictly ahead of the player on the track. Priority is the level, minus 9 for variant 3,
     * and with >= a later actor of equal priority replaces an earlier one. When limit is positive,
     * origin must be non-null and the distance must be above 0 and below limit. The result is also
     * left in targetObject.
     */
    public static Actor findTarget(Vector3 origin, long limit) {
        targetObject = null;
        int bestLevel = 0;
        for (int i = 0; i < GameStage.objectCache.count(); i++) {
            if ((nearestObject = GameStage.objectCache.get(i)).cached && nearestObject.bars > 0 && (nearestObject.level == 15 || nearestObject.level == 13 || nearestObject.level == 14 || nearestObject.level == 11
                    || nearestObject.level == 12 || nearestObject.level == 9 || nearestObject.level == 10 || nearestObject.level == 17 || nearestObject.level == 16 || nearestObject.level == 21
                    || nearestObject.level == 20 || nearestObject.level == 18)) {
                byte level;
                int priority = (level = nearestObject.level) - (nearestObject.variant == 3 ? 9 : 0);
                if (nearestObject.trackIndex > ((Actor) GameStage.player).trackIndex && priority >= bestLevel) {
                    if (limit > 0L) {
                        long dist;
                        if ((dist = origin.distance3D(nearestObject.pos)) > 0L && dist < limit) {
                            targetObject = nearestObject;
                            bestLevel = priority;
                        }
                    } else {
                        targetObject = nearestObject;
                        bestLevel = priority;
                    }
                }
            }
        }
        return targetObject;
    }

    /**
     * Walks the decoration ring from cullTop to cullBottom inclusive, wrapping past the end. A
     * cell's object is considered only once 1200 frames have passed since its timer and, for a
     * non-zero level, only while not stopped. An on-screen object not yet stopped is stopped; if
     * stop returns true it moves into the active cache with its cell remembered and leaves the
     * grid, otherwise it stays as scenery, ticked and drawn in place. Off-screen objects are
     * reset.
     */
    private void updateObjects() {
        if (cullTop >= 0) {
            int i = cullTop - 1;
            do {
                i++;
                if (i >= decorations.length) {
                    i = 0;
                }
                Point3 deco = decorations[i];
                Actor actor;
                if ((actor = trackObjects[deco.row][deco.col]) != null
                        && (actor.level != 0 ? !actor.stopped && GameStage.frameCounter - actor.timer >= 1200 : GameStage.frameCounter - actor.timer >= 1200)) {
                    rotateInto(actor.pos, actor.oldPos);
                    if (isOnScreen(actor)) {
                        if (!actor.stopped) {
                            actor.trackIndex = GameStage.currentSegment - 3;
                            if (actor.stop()) {
                                registerObject(actor);
                                actor.cellRow = deco.row;
                                actor.cellCol = deco.col;
                                trackObjects[deco.row][deco.col] = null;
                                // continue in a do-while still evaluates the loop condition, so
                                // the walk ends correctly when this is the cullBottom entry.
                                continue;
                            }
                            GameStage.updateObjectHeight(actor);
                        }
                        if (actor.cached) {
                            actor.tick();
                        }
                        if (actor.cached) {
                            int phase;
                            // A depth nearer than the horizon is clamped to a phase of 0.
                            if ((phase = actor.oldPos.y - GameStage.horizon) < 0) {
                                phase = 0;
                            }
                            actor.setPhase(phase);
                            if (isAudible(actor)) {
                                GameStage.objectList.push(actor);
                            }
                        }
                    } else {
                        actor.reset();
                    }
                }
            } while (i != cullBottom);
        }
    }

    /**
     * The cached flag keeps an actor from being pushed into the cache twice.
     */
    public static void registerObject(Actor actor) {
        if (!actor.cached) {
            GameStage.objectCache.push(actor);
            actor.cached = true;
        }
    }

    /**
     * Rebuilds the active cache: each actor is updated by its state, those that stay are pushed to
     * objectPool, and objectPool then replaces objectCache's contents; drawn ones also go on
     * objectList. An actor not pushed to the pool drops out of the cache, as state -1 actors do.
     * State 4 is pushed without any update and falls into the state -1 break. A tick can clear
     * cached, so cached is checked again after it.
     */
    private void updateSprites() {
        int i = 0;
        GameStage.objectPool.clearAll();
        for (; i < GameStage.objectCache.count(); i++) {
            Actor actor;
            switch ((actor = GameStage.objectCache.get(i)).state) {
                case 1:
                    if (actor.cached) {
                        actor.setPhase(actor.oldPos.y - GameStage.horizon);
                        actor.tick();
                    }
                    if (actor.cached) {
                        rotateInto(actor.pos, actor.oldPos);
                        if (isOnScreen(actor)) {
                            GameStage.objectPool.push(actor);
                            GameStage.objectList.push(actor);
                        } else {
                            actor.reset();
                        }
                    }
                    break;
                // State 2 actors get the player's physics and visibility checks; they stay in the
                // cache while cached even off screen, but are drawn only when on screen and inside
                // the side test.
                case 2:
                    actor.tick();
                    ((BossController) actor).breakFormation();
                    GameStage.updatePlayerPhysics((BossController) actor);
                    rotateInto(actor.pos, actor.oldPos);
                    if (actor.cached) {
                        int phase;
                        if ((phase = actor.oldPos.y - GameStage.horizon) < 0) {
                            phase = 0;
                        }
                        GameStage.checkVisibility((BossController) actor);
                        actor.setPhase(phase);
                        GameStage.updateObjectHeight(actor);
                        GameStage.objectPool.push(actor);
                        if (isOnScreen(actor) && isAudible(actor)) {
                            GameStage.objectList.push(actor);
                        }
                    } else {
                        releaseSprite(actor);
                    }
                    break;
                // Effects take their phase from the player's screen depth, test against the
                // player, and stay only while cached and on screen.
                case 3: {
                    Effect effect;
                    (effect = (Effect) actor).setPhase(GameStage.toScreenY(((Actor) GameStage.player).screenPos.z));
                    if (actor.cached && isOnScreen(effect)) {
                        effect.checkTarget(GameStage.player);
                        GameStage.objectPool.push(actor);
                        GameStage.objectList.push(actor);
                    } else {
                        effect.reset();
                    }
                    break;
                }
                case 4: {
                    GameStage.objectPool.push(actor);
                    GameStage.objectList.push(actor);
                }
                case -1:
                    break;
                // State 5 actors stay while cached whether or not they are on screen, and skip the
                // side test when drawn.
                case 5:
                    if (actor.cached) {
                        GameStage.updateObjectHeight(actor);
                        actor.tick();
                    }
                    if (actor.cached) {
                        rotateInto(actor.pos, actor.oldPos);
                        GameStage.objectPool.push(actor);
                        if (isOnScreen(actor)) {
                            GameStage.objectList.push(actor);
                        }
                    }
                    break;
                // Other states stay while cached; releaseSprite runs when an actor is no longer
                // cached or has left the screen.
                default:
                    if (actor.cached) {
                        GameStage.updateObjectHeight(actor);
                        actor.tick();
                    }
                    if (actor.cached) {
                        rotateInto(actor.pos, actor.oldPos);
                        int phase;
                        if ((phase = actor.oldPos.y - GameStage.horizon) < 0) {
                            phase = 0;
                        }
                        actor.setPhase(phase);
                        GameStage.objectPool.push(actor);
                        boolean onScreen;
                        if ((onScreen = isOnScreen(actor)) && isAudible(actor)) {
                            GameStage.objectList.push(actor);
                        }
                        if (onScreen) {
                            break;
                        }
                    }
                    releaseSprite(actor);
                    break;
            }
        }
        GameStage.objectCache.copyFrom(GameStage.objectPool);
    }

    /**
     * Resets the actor and, if it was taken from the decoration grid, puts it back in its cell so
     * updateObjects can bring it out again; -1 in cellRow marks an actor with no cell.
     */
    private void releaseSprite(Actor actor) {
        actor.reset();
        if (actor.cellRow >= 0) {
            trackObjects[actor.cellRow][actor.cellCol] = actor;
            actor.cellCol = -1;
            actor.cellRow = -1;
        }
    }

    /**
     * Launches an effect from a ring of 15 slots, reusing the oldest: effectIndex 17 uses slot 2.
     * Kind 37 in stage 11 always uses slot 15, which resetState creates only for that stage. The
     * angle is clamped to -70..70 before launch.
     */
    public final void addEffect(Vector3 origin, int angle, int speed, int lift, byte kind) {
        int count = 0;
        int index;
        if (!(kind == 37 && GameStage.stage == 11)) {
            index = effectIndex++ % 15;
        } else {
            index = 15;
        }
        if (angle <= -70) {
            angle = -70;
        }
        if (angle >= 70) {
            angle = 70;
        }
        effects[index].launch(origin, angle, speed, lift, kind);
    }

    /**
     * Pushes the player onto the draw list so it is sorted with the other actors, and sets its
     * phase from its camera depth minus basePhase, clamped at 0. The eye-to-player distance is
     * computed with components shifted down by 4 and the length shifted back up, and is left in
     * Vector3.scratchW.
     */
    private static void initCamera() {
        GameStage.player.breakFormation();
        GameStage.objectList.push(GameStage.player);
        Vector3 eye = GameStage.eyePos;
        Vector3 pos = GameStage.player.pos;
        Vector3 v = eye;
        Vector3.scratchX = eye.x - pos.x >> 4;
        Vector3.scratchY = v.y - pos.y >> 4;
        Vector3.scratchZ = v.z - pos.z >> 4;
        int scratch = (Vector3.scratchW = MathUtil.length3(Vector3.scratchX, Vector3.scratchY, Vector3.scratchZ)) << 4;
        int unused = 0;
        int phase;
        if ((phase = ((Actor) GameStage.player).oldPos.y - GameStage.basePhase) < 0) {
            phase = 0;
        }
        GameStage.player.setPhase(phase);
    }

    /**
     * An actor counts as visible when its depth is past clipTop, which readLevelData sets to 1.5
     * times the horizon depth; kind 0 actors also count while any part of their radius maxDistance
     * reaches past it.
     */
    private static boolean isOnScreen(Actor actor) {
        if (actor.kind == 0) {
            if (actor.oldPos.y + actor.maxDistance > GameStage.clipTop) {
                return true;
            }
            return false;
        }
        if (actor.oldPos.y > GameStage.clipTop) {
            return true;
        }
        return false;
    }

    /**
     * Tests the actor against the side edges of the view: lateral offset over depth plus radius
     * must not exceed gridSize. If the centre fails, the edge of the radius nearest the centre
     * line is tried, so x = -300 with radius 100 is tested as 200.
     */
    private static boolean isAudible(Actor actor) {
        if (MathUtil.divide(MathUtil.abs(actor.oldPos.x), actor.oldPos.y + actor.maxDistance) <= GameStage.gridSize) {
            return true;
        }
        int offsetX;
        if (MathUtil.divide(offsetX = MathUtil.abs(actor.oldPos.x < 0 ? actor.oldPos.x + actor.maxDistance : actor.oldPos.x - actor.maxDistance), actor.oldPos.y + actor.maxDistance) <= GameStage.gridSize) {
            return true;
        }
        return false;
    }

    /**
     * Moves the window of track samples to follow ship. Window slots are rotated into camera
     * space, and segmentCursorB advances from the ship's track index past every sample at or
     * behind the horizon depth. If that moves the cursor forward, as many new samples are appended
     * after currentSegment, the track-position window moves by that many steps, and the new slots
     * are rotated. Then slots back to minSegment are rotated, startSegment is found, and every
     * slot from there to currentSegment is projected.
     */
    private void updateTrack(BossController ship) {
        int oldCurrent = GameStage.currentSegment;
        int oldCursor = GameStage.segmentCursorA;
        GameStage.segmentCursorB = ((Actor) ship).trackIndex;
        int remaining = GameStage.stepX;
        int index = GameStage.segmentCursorA % GameStage.segmentCount;
        do {
            rotateInto(GameStage.trackPoints[index][0], GameStage.trackPoints[index][1]);
            index++;
            index %= GameStage.segmentCount;
        } while (--remaining > 0);
        // Samples whose camera depth is at or below the horizon count as behind the near plane, so
        // the cursor ends on the first sample beyond it.
        while (GameStage.trackPoints[GameStage.segmentCursorB % GameStage.segmentCount][1].y <= GameStage.horizon) {
            GameStage.segmentCursorB++;
        }
        int advance;
        if ((advance = GameStage.segmentCursorB - GameStage.segmentCursorA) > 0) {
            int start;
            // start is the track position of the first new sample, one window length past
            // cullLeft, wrapped once at the track length. On a 20-segment track with cullLeft at
            // 19.5 segments and a one-segment window, start is 0.5 segments.
            if ((start = cullLeft + GameStage.stepX * GameStage.frameTick) > GameStage.clipBottom) {
                start -= GameStage.clipBottom;
            }
            cullLeft += advance * GameStage.frameTick;
            if (cullLeft > GameStage.clipBottom) {
                cullLeft -= GameStage.clipBottom;
            }
            GameStage.segmentCursorA = GameStage.segmentCursorB;
            addSegments(start, GameStage.currentSegment + 1, advance);
            GameStage.currentSegment += advance;
            cullRight = cullLeft + GameStage.stepX * GameStage.frameTick;
            if (cullRight > GameStage.clipBottom) {
                cullRight -= GameStage.clipBottom;
            }
            while (++oldCurrent <= GameStage.currentSegment) {
                int slot = oldCurrent % GameStage.segmentCount;
                rotateInto(GameStage.trackPoints[slot][0], GameStage.trackPoints[slot][1]);
            }
            // minSegment keeps stepY slots behind the cursor; the ring holds stepX + stepY slots,
            // so older slots are reused by later appends.
            GameStage.minSegment = GameStage.segmentCursorA - GameStage.stepY;
        }
        while (--oldCursor >= GameStage.minSegment) {
            int slot = oldCursor % GameStage.segmentCount;
            rotateInto(GameStage.trackPoints[slot][0], GameStage.trackPoints[slot][1]);
        }
        GameStage.startSegment = GameStage.segmentCursorA - 1;
        // Walks back to the last sample whose depth is not beyond the horizon, stopping above
        // minSegment.
        while (GameStage.trackPoints[GameStage.startSegment % GameStage.segmentCount][1].y > GameStage.horizon && --GameStage.startSegment > GameStage.minSegment) {
        }
        int near = GameStage.startSegment % GameStage.segmentCount;
        int far = (GameStage.startSegment + 1) % GameStage.segmentCount;
        GameStage.tmpVecC.set(GameStage.trackPoints[near][1]);
        GameStage.tmpVecD.set(GameStage.trackPoints[far][1]);
        int t;
        // t is the fraction of the way from the near to the far sample where depth equals the
        // horizon; that crossing point becomes the near slot's projection, with the full road
        // width and a factor of 65536.
        int t2 = t = MathUtil.divide(GameStage.horizon - GameStage.tmpVecC.y, GameStage.tmpVecD.y - GameStage.tmpVecC.y);
        int edgeX = GameStage.tmpVecC.x + MathUtil.multiply(t, GameStage.tmpVecD.x - GameStage.tmpVecC.x);
        int edgeZ = GameStage.tmpVecC.z + MathUtil.multiply(t2, GameStage.tmpVecD.z - GameStage.tmpVecC.z);
        GameStage.trackPoints[near][3].x = edgeX;
        GameStage.trackPoints[near][3].z = edgeZ;
        GameStage.trackPoints[near][3].y = GameStage.roadWidth;
        segmentScale[near] = 65536;
        // Every later slot up to currentSegment is projected by horizon over its depth, applied to
        // x, z and the road width.
        int last = GameStage.currentSegment % GameStage.segmentCount;
        do {
            near++;
            near %= GameStage.segmentCount;
            int factor = MathUtil.divide(GameStage.horizon, GameStage.trackPoints[near][1].y);
            GameStage.trackPoints[near][3].x = MathUtil.multiply(GameStage.trackPoints[near][1].x, factor);
            GameStage.trackPoints[near][3].z = MathUtil.multiply(GameStage.trackPoints[near][1].z, factor);
            segmentScale[near] = factor;
            GameStage.trackPoints[near][3].y = MathUtil.multiply(GameStage.roadWidth, factor);
        } while (near != last);
    }

    // Samples the cubic track curve in 16.16 fixed point, one track point per frame tick.
    private void addSegments(int trackPos, int firstSegment, int count) {
        // Starting the index one below the integer part and t one whole step above the fraction
        // forces the first sample to enter its segment and compute the coefficients. For trackPos
        // 0x34000, segmentIndex starts at 2 and t at 0x14000, so the first sample uses segment 3
        // at t 0x4000.
        int segmentIndex = (trackPos >> 16) - 1;
        int segmentNumber = firstSegment;
        int slot = firstSegment % GameStage.segmentCount;
        int prevSlot = (firstSegment - 1 + GameStage.segmentCount) % GameStage.segmentCount;
        int t = (trackPos & 0xffff) + 65536;
        currentSegment2 = signSprites[0];
        do {
            count--;
            if (t >= 65536) {
                t -= 65536;
                segmentIndex++;
                // Wrapping back to segment 0 is the start line: if segmentCursorC is negative, the
                // lap marker is set tireType samples past this one.
                if ((segmentIndex %= signSprites.length) == 0 && GameStage.segmentCursorC < 0) {
                    GameStage.segmentCursorC = segmentNumber + tireType;
                }
                currentSegment2 = signSprites[segmentIndex];
                // Coefficients of the cubic in power form from the four control points P0 to P3 in
                // values[0..11]: A = 3(P1-P0), B = 3(P2-P1) - A, C = P3 - P0 - A - B, with 196608
                // being 3.0 in 16.16; each sample is C·t³ + B·t² + A·t + P0.
                tempVecA2.set(currentSegment2.values[3], currentSegment2.values[4], currentSegment2.values[5]).subtract(currentSegment2.values[0], currentSegment2.values[1], currentSegment2.values[2]).scale(196608);
                tempVecB2.set(currentSegment2.values[6], currentSegment2.values[7], currentSegment2.values[8]).subtract(currentSegment2.values[3], currentSegment2.values[4], currentSegment2.values[5]).scale(196608).subtract(tempVecA2);
                tempVecC.set(currentSegment2.values[9], currentSegment2.values[10], currentSegment2.values[11]).subtract(currentSegment2.values[0], currentSegment2.values[1], currentSegment2.values[2]).subtract(tempVecA2).subtract(tempVecB2);
            }
            int tSquared;
            int tCubed = MathUtil.multiply(tSquared = MathUtil.multiply(t, t), t);
            GameStage.trackPoints[slot][0].set(tempVecC).scale(tCubed).addScaled(tempVecB2, tSquared).addScaled(tempVecA2, t).add(currentSegment2.values[0], currentSegment2.values[1], currentSegment2.values[2]);
            // Each new sample sets the heading of the slot before it, so the first sample also
            // updates the last slot of the previous fill.
            GameStage.trackPoints[prevSlot][2].set(GameStage.trackPoints[slot][0]).subtract(GameStage.trackPoints[prevSlot][0]).normalize2();
            prevSlot = slot;
            slot++;
            slot %= GameStage.segmentCount;
            segmentNumber++;
            t += GameStage.frameTick;
        } while (count > 0);
        // The last new slot has no successor yet, so it copies its predecessor's heading.
        int lastSlot = prevSlot;
        int beforeLast = (prevSlot - 1 + GameStage.segmentCount) % GameStage.segmentCount;
        GameStage.trackPoints[lastSlot][2].set(GameStage.trackPoints[beforeLast][2]);
    }

    /**
     * Finds the run of decorations lying within clipLeft track units after the window start, one
     * stepY span behind cullLeft, unwrapping earlier positions by the track length. The first scan
     * moves forward from the old cullTop to an entry in range, then backward to the earliest; the
     * second extends cullBottom forward without passing cullTop. Each scan stops at the first
     * out-of-range entry after a hit, so one contiguous run is found; with none, both indices
     * become -1.
     */
    private void updateVisibleRange() {
        int first;
        if ((first = cullLeft - GameStage.stepY * GameStage.frameTick) < 0) {
            first += GameStage.clipBottom;
        }
        int top;
        if ((top = cullTop) < 0) {
            cullTop = top = 0;
        }
        int checked = 0;
        boolean flag = false;
        do {
            int position;
            if ((position = decorations[top].trackPos) < first) {
                position += GameStage.clipBottom;
            }
            if (position - first < GameStage.clipLeft) {
                checked++;
                cullTop = top;
                flag = true;
            } else if (flag) {
                break;
            }
            if (flag) {
                if (--top < 0) {
                    top = decorations.length - 1;
                }
            } else if (++top >= decorations.length) {
                top = 0;
            }
            checked++;
        } while (checked < decorations.length);
        if (!flag) {
            cullTop = -1;
            cullBottom = -1;
            return;
        }
        int bottom;
        // With no previous bottom, the scan starts just after cullTop, wrapping to 0.
        if ((bottom = cullBottom) < 0) {
            bottom = cullTop;
            cullBottom = ++bottom;
            if (bottom >= decorations.length) {
                bottom = 0;
                cullBottom = 0;
            }
        }
        int scanned = 0;
        flag = false;
        do {
            int position;
            if ((position = decorations[bottom].trackPos) < first) {
                position += GameStage.clipBottom;
            }
            if (position - first < GameStage.clipLeft) {
                this.cullBottom = bottom;
                flag = true;
            } else if (flag) {
                break;
            }
            if (++bottom >= decorations.length) {
                bottom = 0;
            }
            scanned++;
        } while (scanned < decorations.length && bottom != cullTop);
        // If nothing in range was found past cullTop, the window is the single entry cullTop.
        if (!flag) {
            cullBottom = cullTop;
        }
    }

    /**
     * Reads the level header; the field order must match the file exactly. clipTop is 1.5 times
     * the horizon depth, 300 for a horizon of 200. The ring holds stepX + stepY samples, and
     * frameTick is the track distance per sample, clipLeft / stepX: a clipLeft of 10 << 16 with
     * stepX 20 gives 32768, half a segment.
     */
    public static final void readLevelData(DataReader reader) {
        GameStage.stepX = reader.readShort();
        GameStage.stepY = reader.readShort();
        GameStage.sectorCount = reader.readInt();
        GameStage.altitude = reader.readInt();
        GameStage.basePhase = reader.readInt();
        GameStage.clipTop = (GameStage.horizon = reader.readInt()) + (GameStage.horizon >> 1);
        GameStage.cameraDistance = reader.readInt();
        GameStage.tilt = reader.readInt();
        GameStage.roll = reader.readInt();
        GameStage.horizonScale = reader.readInt();
        GameStage.gridSize = reader.readInt();
        short count;
        levelInts = new int[count = reader.readShort()];
        for (int i = 0; i < count; i++) {
            levelInts[i] = reader.readByte();
        }
        GameStage.clipLeft = reader.readInt();
        GameStage.roadWidth = reader.readInt();
        // stageWeights sets the stage count; each stage then reads weight minus one ints, or gets
        // a single 0 when its weight is 1. stageRanges has one more row than stages, which stays
        // unfilled.
        BossController.lastSelection = (BossController.stageWeights = CodecUtil.readByteArray(reader)).length;
        reader.readShort();
        BossController.stageRanges = new int[BossController.lastSelection + 1][];
        for (int i = 0; i < BossController.lastSelection; i++) {
            int n;
            if ((n = BossController.stageWeights[i] - 1) == 0) {
                BossController.stageRanges[i] = new int[1];
                BossController.stageRanges[i][0] = 0;
            } else {
                BossController.stageRanges[i] = new int[n];
                for (int j = 0; j < n; j++) {
                    BossController.stageRanges[i][j] = reader.readInt();
                }
            }
        }
        GameStage.segmentIndices = CodecUtil.readIntArray(reader);
        reader.readInt();
        reader.readByte();
        GameStage.weapon0Stats = CodecUtil.readByteArray(reader);
        GameStage.weapon1Stats = CodecUtil.readByteArray(reader);
        GameStage.weapon2Stats = CodecUtil.readShortArray(reader);
        GameStage.weapon4Stats = CodecUtil.readShortArray(reader);
        GameStage.weapon3Stats = CodecUtil.readByteArray(reader);
        GameStage.healthByLevel = CodecUtil.readByteArray(reader);
        GameStage.energyByLevel = CodecUtil.readByteArray(reader);
        GameStage.frameStep = -128;
        GameStage.rankRequirements = CodecUtil.readByteArray(reader);
        GameStage.levelThresholds = CodecUtil.readIntArray(reader);
        GameStage.levelOrder = CodecUtil.readByteArray(reader);
        GameStage.segmentCount = GameStage.stepX + GameStage.stepY;
        GameStage.frameTick = GameStage.clipLeft / GameStage.stepX;
        if (GameStage.segmentCount > 32) {
            new StringBuffer().append("---ERROR ! TOO MANY ROADPOINTS (").append(GameStage.segmentCount).append(") !!! MAX ALLOWED: ")
                    .append(32).toString();
        }
        for (int i = 0; i < 8; i++) {
            GameStage.spriteSheet[i] = new Effect((byte) 3);
        }
        GameStage.cameraPos = 0;
    }

    /**
     * Reads one group of object records of levelKeys[kind] ints each (14, 8 or 6). Every kind
     * reads a model id, x, y and z, then its own fields, then the level byte into [4]: kind 0 adds
     * [8..13], [5], [7] and [6], kind 1 adds [5], [7] and [6], kind 2 adds [5]. Model ids are
     * deduplicated into vector and each record's [0] becomes an index into it: ids 7, 3, 7 give
     * vector [7, 3] and indices 0, 1, 0.
     */
    private int[][] readSpriteData(int kind, Vector vector, DataReader reader) {
        short count;
        int[][] specs = new int[count = reader.readShort()][];
        for (int i = 0; i < count; i++) {
            specs[i] = new int[levelKeys[kind]];
            int[] spec = specs[i];
            DataReader reader1 = reader;
            int[] spec2 = spec;
            int specKind = kind;
            spec2[0] = reader1.readShort();
            spec2[1] = reader1.readInt();
            spec2[2] = reader1.readInt();
            spec2[3] = reader1.readInt();
            switch (specKind) {
                case 0:
                    spec2[8] = reader1.readInt();
                    spec2[9] = reader1.readInt();
                    spec2[10] = reader1.readInt();
                    spec2[11] = reader1.readInt();
                    spec2[12] = reader1.readInt();
                    spec2[13] = reader1.readInt();
                    spec2[5] = reader1.readShort();
                    spec2[7] = reader1.readShort();
                    spec2[6] = reader1.readInt();
                    break;
                case 1:
                    spec2[5] = reader1.readShort();
                    spec2[7] = reader1.readShort();
                    spec2[6] = reader1.readInt();
                    break;
                case 2:
                    spec2[5] = reader1.readByte();
                    break;
                default:
                    break;
            }
            spec2[4] = reader1.readByte();
            Integer integer = new Integer(specs[i][0]);
            if (!vector.contains(integer)) {
                vector.addElement(integer);
                specs[i][0] = vector.size() - 1;
            } else {
                specs[i][0] = vector.indexOf(integer);
            }
        }
        return specs;
    }

    /**
     * Reads the track's control segments, then decorations, then layer intervals. The track is
     * closed into a loop by copying segment 0's start point into the last segment's end point, and
     * layer bounds at or past the track length are folded back once.
     */
    private void readSegments(DataReader reader) {
        short count;
        int i;
        signSprites = new TrackSegment[count = reader.readShort()];
        for (i = 0; i < count; i++) {
            TrackSegment[] segments = signSprites;
            int index = i;
            TrackSegment segment = new TrackSegment();
            DataReader reader1 = reader;
            TrackSegment segment1 = segment;
            for (int j = 0; j < segment1.values.length; j++) {
                segment1.values[j] = reader1.readInt();
            }
            segments[index] = segment1;
            new StringBuffer().append("segment: ").append(i).append(" of ").append(count).toString();
        }
        // The track length is the segment count in 16.16, so 20 segments give 20 << 16.
        GameStage.clipBottom = count << 16;
        signSprites[count - 1].values[9] = signSprites[0].values[0];
        signSprites[count - 1].values[10] = signSprites[0].values[1];
        signSprites[count - 1].values[11] = signSprites[0].values[2];
        short decoCount = reader.readShort();
        decorations = new Point3[decoCount];
        for (i = 0; i < decoCount; i++) {
            Point3[] decos = decorations;
            Point3 deco = new Point3();
            DataReader reader1 = reader;
            Point3 deco1 = deco;
            deco.row = reader1.readByte();
            deco1.col = reader1.readShort();
            deco1.trackPos = reader1.readInt();
            decos[i] = deco1;
        }
        short layerCount = reader.readShort();
        layers = new Interval[layerCount];
        for (i = 0; i < layerCount; i++) {
            layers[i] = new Interval().readFrom(reader);
            if (layers[i].start >= GameStage.clipBottom) {
                layers[i].start -= GameStage.clipBottom;
            }
            if (layers[i].end >= GameStage.clipBottom) {
                layers[i].end -= GameStage.clipBottom;
            }
            new StringBuffer().append("interval: ").append(i).append(" of ").append(layerCount).toString();
        }
    }

    /**
     * Reads the car model, start values and tagged options, then the intervals linked to layers
     * and the sprite tables. An unknown option code consumes no data, so every code that carries
     * data must be read in full for the stream to stay aligned. The lane tables get defaults
     * before options may replace them.
     */
    private void readTrackData(DataReader reader) {
        lanesA = new int[]{65536, 131072};
        lanesB = new int[]{262144, 524288};
        frameImageId = reader.readShort();
        byte modelKind = reader.readByte();
        DataReader reader1 = PlatformUtil.openResource(new StringBuffer().append(Interval.prefixes[1]).append(modelKind).toString());
        carModel = new FrameData();
        GameStage.readModel(reader1, carModel);
        reader1.close();
        bodyType = reader.readByte();
        reader.readByte();
        reader.readByte();
        reader.readByte();
        tireType = reader.readByte();
        startX = reader.readByte();
        startY = reader.readByte();
        startZ = reader.readByte();
        startAngle = reader.readByte();
        xOffsetA = reader.readShort();
        short opCount = reader.readShort();
        for (int i = 0; i < opCount; i++) {
            byte opcode;
            switch (opcode = reader.readByte()) {
                case 0: {
                    short id;
                    // The background image is reused when the map id matches and the image is
                    // still loaded; either way it becomes both the default and the current car
                    // sprite.
                    if ((id = reader.readShort()) != MenuScreen.currentMapId || MenuScreen.levelBackground == null) {
                        MenuScreen.currentMapId = id;
                        MenuScreen.levelBackground = null;
                        Image2 image = MenuScreen.loadTextImage(id);
                        defaultCarSprite = image;
                        carSprite = image;
                        MenuScreen.levelBackground = image;
                        break;
                    } else {
                        carSprite = defaultCarSprite = MenuScreen.levelBackground;
                        break;
                    }
                }
                case 1:
                    wallSprite = roadSprite = MenuScreen.loadTextImage(reader.readShort());
                    break;
                case 2:
                    lanesA = CodecUtil.readIntArray(reader);
                    break;
                case 3:
                    lanesB = CodecUtil.readIntArray(reader);
                    break;
                case 4:
                    segmentWidths = CodecUtil.readIntArray(reader);
                    break;
                case 5:
                    GameStage.reserve = reader.readShort();
                    break;
                case 6:
                    GameStage.timeBonus = reader.readShort();
                    break;
                default:
                    break;
            }
        }
        if (carSprite != null) {
            carSprite.image.getHeight();
        }
        tileWidth = carSprite != null ? carSprite.image.getWidth() : 0;
        if (wallSprite != null) {
            wallSprite.image.getHeight();
        }
        tileHeight = wallSprite != null ? wallSprite.image.getWidth() : 0;
        // Without option 4, every ring slot's width is groundColor.
        if (segmentWidths == null) {
            segmentWidths = new int[GameStage.segmentCount];
            for (int i = 0; i < segmentWidths.length; i++) {
                segmentWidths[i] = GameStage.groundColor;
            }
        }
        short intervalCount;
        Interval[] intervals = new Interval[intervalCount = reader.readShort()];
        for (int i = 0; i < intervalCount; i++) {
            new StringBuffer().append("reading int ").append(i).append(" of ").append(intervalCount).toString();
            intervals[i] = new Interval().readInto(reader);
        }
        // Each layer is linked to the interval its index names, so layer indices must be below the
        // interval count.
        for (int i = 0; i < layers.length; i++) {
            Interval.link(intervals[layers[i].index], layers[i]);
        }
        // The three sprite tables are allocated once with 41 entries and kept across levels;
        // sprite ids from the file index them directly.
        if (GameStage.spriteCoords == null) {
            GameStage.spriteCoords = new int[41][];
        }
        if (GameStage.spriteBytes == null) {
            GameStage.spriteBytes = new byte[41][];
        }
        if (GameStage.spriteShorts == null) {
            GameStage.spriteShorts = new short[41][];
        }
        short spriteCount = reader.readShort();
        for (int i = 0; i < spriteCount; i++) {
            byte spriteId = reader.readByte();
            int[] coords = CodecUtil.readIntArray(reader);
            GameStage.spriteCoords[spriteId] = coords;
            short partCount = reader.readShort();
            for (int j = 0; j < partCount; j++) {
                byte partType;
                switch (partType = reader.readByte()) {
                    case 0: {
                        byte[] bytes = CodecUtil.readByteArray(reader);
                        GameStage.spriteBytes[spriteId] = bytes;
                        for (int k = 0; k < bytes.length; k++) {
                            Sprite.addValue(bytes[k]);
                        }
                        break;
                    }
                    case 1:
                        GameStage.spriteShorts[spriteId] = CodecUtil.readShortArray(reader);
                        break;
                    default:
                        break;
                }
            }
        }
        MathUtil.multiply(13000, BossController.thresholds[BossController.stageCount - 1]);
    }

    /**
     * Loads one model per distinct id collected by readSpriteData, from a resource named by the
     * kind's prefix followed by the id, so frames[i] matches the index stored in each record.
     */
    private FrameData[] loadModels(int kind, Vector vector) {
        int size;
        FrameData[] frames = new FrameData[size = vector.size()];
        for (int i = 0; i < size; i++) {
            String name;
            DataReader reader = PlatformUtil.openResource(name = new StringBuffer().append(Interval.prefixes[kind]).append(((Integer) vector.elementAt(i)).toString())
                    .toString());
            frames[i] = new FrameData();
            GameStage.readModelVersioned(reader, frames[i], kind);
            reader.close();
        }
        return frames;
    }

    /**
     * Builds the kind-0 objects into row 0 of trackObjects. Each vertex triple is rotated three
     * times, each spec pair acting as a 2D rotation with its first value in the sine place and its
     * second in the cosine place: [8],[9] turn y and z, [10],[11] turn x and z, [12],[13] turn x
     * and y; the result is scaled by [6]. Face order starts as identity, and [5] above 0 makes the
     * model animated with that frame divisor, otherwise frame [5] is a fixed pose.
     */
    private void buildObjects2(int[][] specs, FrameData[] frames) {
        int length = specs.length;
        trackObjects[0] = new Actor[length];
        for (int i = 0; i < length; i++) {
            AnimatedModel model = (AnimatedModel) (trackObjects[0][i] = new AnimatedModel((byte) 0));
            FrameData frame;
            int count = (frame = frames[specs[i][0]]).frameTimes.length / 3;
            model.order = new int[count * 3];
            model.pos.x = specs[i][1];
            model.pos.y = specs[i][2];
            model.pos.z = specs[i][3];
            model.unitScale = specs[i][6];
            model.level = (byte) specs[i][4];
            for (int j = 0; j < count; j++) {
                model.order[j * 3] = frame.frameTimes[j * 3];
                model.order[j * 3 + 1] = MathUtil.multiply(frame.frameTimes[j * 3 + 1], specs[i][9]) - MathUtil.multiply(frame.frameTimes[j * 3 + 2], specs[i][8]);
                model.order[j * 3 + 2] = MathUtil.multiply(frame.frameTimes[j * 3 + 1], specs[i][8]) + MathUtil.multiply(frame.frameTimes[j * 3 + 2], specs[i][9]);
                int x1 = MathUtil.multiply(model.order[j * 3], specs[i][11]) + MathUtil.multiply(model.order[j * 3 + 2], specs[i][10]);
                int y1 = model.order[j * 3 + 1];
                int z1 = -MathUtil.multiply(model.order[j * 3], specs[i][10]) + MathUtil.multiply(model.order[j * 3 + 2], specs[i][11]);
                model.order[j * 3] = MathUtil.multiply(x1, specs[i][13]) - MathUtil.multiply(y1, specs[i][12]);
                model.order[j * 3 + 1] = MathUtil.multiply(x1, specs[i][12]) + MathUtil.multiply(y1, specs[i][13]);
                model.order[j * 3 + 2] = z1;
                model.order[j * 3] = MathUtil.multiply(model.order[j * 3], model.unitScale);
                model.order[j * 3 + 1] = MathUtil.multiply(model.order[j * 3 + 1], model.unitScale);
                model.order[j * 3 + 2] = MathUtil.multiply(model.order[j * 3 + 2], model.unitScale);
            }
            model.faceIndices = frame.frameFaces;
            int faceCount = model.faceIndices.length;
            model.faceIndex = new byte[faceCount];
            for (byte b = 0; b < faceCount; b++) {
                model.faceIndex[b] = b;
            }
            model.sortKeys = new int[faceCount];
            model.maxDistance = frame.frameCount;
            int spec5;
            if ((spec5 = specs[i][5]) > 0) {
                model.orderFrames = frame.frameVertices;
                model.frameDivisor = (byte) spec5;
                if (model.frameDivisor == 0) {
                    model.frameDivisor = 1;
                }
            } else {
                model.defaultOrder = frame.frameVertices[spec5];
            }
        }
    }

    // Builds one scaled image row per depth line from the ground image.
    private void generateTexture(int fromRow, int toRow) {
        // Row widths are 10 + 2·row pixels, from 10 at row 0 to 438 at row 214, which fits the
        // 440-int buffer. Each output pixel samples the ground image at x times width over
        // rowWidth, and source rows repeat every image height.
        int[] buffer = new int[440];
        int width = frameImage.image.getWidth();
        int height = frameImage.image.getHeight();
        for (int row = fromRow; row < toRow; row++) {
            int rowWidth = 10 + (row << 1);
            int step = MathUtil.divide(width << 16, rowWidth << 16);
            int sourceY = row % height;
            for (int x = 0; x < rowWidth; x++) {
                int sourceX = MathUtil.multiply(x << 16, step) >> 16;
                frameImage.image.getRGB(buffer, x, 1, sourceX, sourceY, 1, 1);
            }
            roadTiles[row] = PlatformUtil.createRgbImage(buffer, rowWidth, 1, false);
        }
        // After the last batch the ground image is no longer needed.
        if (toRow == 215) {
            frameImage = null;
        }
    }

    /**
     * Performs one loading step per call and advances stage2; only step 23 returns true, after
     * which the level is playable. Steps 4 to 8 read in order from the one level stream opened at
     * step 3, so their order cannot change. Step 12 runs applyLoadout before initLevel because
     * initLevel reads its results. Step numbers without a case only count.
     */
    public final boolean resetState() {
        super.resetState();
        RoadRaceScene self = this;
        Vector vector = new Vector<>();
        switch (stage2) {
            case 0:
                MenuScreen.releaseImages();
                GameStage.resetStage();
                break;
            case 1:
            case 22:
                PlatformUtil.collectGarbage();
                PlatformUtil.sleep(150);
                break;
            case 2:
                self.cullLeft = 0;
                break;
            case 3: {
                int stageId = GameStage.stage;
                MenuScreen.applyDifficulty();
                BossController.initTables((byte) 0, (byte) 0);
                self.levelReader = PlatformUtil.openResource(new StringBuffer().append("/l").append(stageId).toString());
                GameStage.vertexCount = 0;
                self.trackObjects = new Actor[4][];
                break;
            }
            case 4: {
                // vector collects the distinct model ids of one group and is emptied afterwards so
                // the next kind starts fresh.
                int[][] specs = self.readSpriteData(0, vector, self.levelReader);
                FrameData[] frames = self.loadModels(0, vector);
                vector.removeAllElements();
                self.buildObjects2(specs, frames);
                break;
            }
            case 5: {
                int[][] specs = self.readSpriteData(1, vector, self.levelReader);
                FrameData[] frames = self.loadModels(1, vector);
                vector.removeAllElements();
                self.buildObjects(specs, frames);
                break;
            }
            case 6: {
                int[][] specs = self.readSpriteData(2, vector, self.levelReader);
                FrameData[] frames = self.loadModels(2, vector);
                vector.removeAllElements();
                self.buildVehicles(specs, frames);
                break;
            }
            case 7:
                self.readSegments(self.levelReader);
                break;
            case 8:
                self.readTrackData(self.levelReader);
                self.levelReader.close();
                self.levelReader = null;
                break;
            case 9:
                // One camera-space vertex per entry of vertexCount, which step 3 zeroes before the
                // models load.
                self.carVerts = new Vector3[GameStage.vertexCount];
                for (int i = 0; i < GameStage.vertexCount; i++) {
                    self.carVerts[i] = new Vector3();
                }
                break;
            case 10:
                self.frameImage = MenuScreen.loadTextImage(self.frameImageId);
                // Stages 4 and 11 load a finish icon; stage 11 also loads the progress bar images
                // and takes its maximum from sprite table 18.
                if (GameStage.stage == 4) {
                    GameStage.finishSprite = MenuScreen.loadIconImage(8);
                    GameStage.progressMax = 0;
                    break;
                }
                if (GameStage.stage == 11) {
                    GameStage.finishSprite = MenuScreen.loadIconImage(8);
                    GameStage.progressBar = MenuScreen.loadIconImage(9);
                    GameStage.progressFull = MenuScreen.loadIconImage(10);
                    GameStage.progressMax = GameStage.spriteCoords[18][9];
                    GameStage.progressHeight = GameStage.progressBar.image.getHeight();
                    GameStage.progressWidthMax = GameStage.progressBar.image.getWidth();
                }
                break;
            case 12:
                self.applyLoadout();
                self.initLevel();
                segmentCounter = 0;
                self.roadTiles = new Image2[215];
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Steps 14 to 19 build the road rows in six batches: segmentCounter 0 to 5 gives
                // rows 0–35, 35–71, 71–107, 107–143, 143–179 and 179–215, and the last batch
                // releases the ground image.
                self.generateTexture(215 * segmentCounter / 6, 215 * (segmentCounter + 1) / 6);
                segmentCounter++;
                break;
            case 20:
                Sprite.releaseAll();
                break;
            case 21: {
                // Every track object is updated once before play.
                for (int i = 0; i < self.trackObjects.length; i++) {
                    if (self.trackObjects[i] != null) {
                        int length = self.trackObjects[i].length;
                        for (int j = 0; j < length; j++) {
                            if (self.trackObjects[i][j] != null) {
                                self.trackObjects[i][j].update();
                            }
                        }
                    }
                }
                // A locked second weapon (ability level -1) gets 0 damage; both shot damages scale
                // by levelSpeed percent.
                byte weapon1Damage = 0;
                if (GameStage.abilityLevels[1] != -1) {
                    weapon1Damage = GameStage.weapon1Stats[3 * GameStage.abilityLevels[1] + 1];
                }
                self.weapon0Shot = new Projectile((byte) 2, (byte) 29, GameStage.player, GameStage.weapon0Stats[2 * GameStage.abilityLevels[0] + 1] * MenuScreen.levelSpeed / 100);
                self.weapon1Shot = new Projectile((byte) 2, (byte) 30, GameStage.player, weapon1Damage * MenuScreen.levelSpeed / 100);
                self.vehicle = new EscortShip((byte) 6);
                self.vehicle.update();
                self.aimPoint = new Projectile((byte) 2);
                self.effects = new EscortShip[16];
                // Fifteen pooled ships for addEffect, all with the level's body type; the
                // sixteenth exists only in stage 11.
                for (int i = 0; i < 15; i++) {
                    self.effects[i] = new EscortShip();
                    self.effects[i].level = self.bodyType;
                    ((EscortShip) self.effects[i]).modelId = GameStage.spriteBytes[self.bodyType][0];
                    self.effects[i].update();
                }
                if (GameStage.stage == 11) {
                    self.effects[15] = new EscortShip();
                    self.effects[15].level = 37;
                    ((EscortShip) self.effects[15]).modelId = GameStage.spriteBytes[37][0];
                    self.effects[15].update();
                }
                cellData = new int[40];
                cellFrame = 0;
                for (int i = 0; i < cellData.length; i++) {
                    cellData[i] = 0;
                }
                // New cells use offsets of randomRange(0, 4096) minus 2048 and near depths between
                // a quarter of the screen width and that plus a twelfth; centerX2 and centerY2 are
                // the screen centre used by projectX and projectY.
                spawnRange = 4096;
                spawnOffset = 4096 / 2;
                spawnMin = BaseGame.screenWidth >> 2;
                spawnMax = BaseGame.screenWidth / 4 + BaseGame.screenWidth / 12;
                centerX2 = BaseGame.screenWidth >> 1;
                centerY2 = BaseGame.screenHeight >> 1;
                break;
            }
            case 23:
                Input.reset();
                // A negative lapTimerA puts tick into its racing branch.
                GameStage.lapTimerA = -1;
                return true;
            default:
                break;
        }
        stage2++;
        return false;
    }

    /**
     * Releases everything the level loaded. It dereferences the shots, vehicle and aim point, so
     * resetState must have reached step 21. Actors taken from grid cells are put back first so
     * that the grid pass below clears them too.
     */
    public final void setIdle() {
        super.setIdle();
        RoadRaceScene self = this;
        carModel = null;
        GameStage.finishSprite = null;
        GameStage.progressBar = null;
        GameStage.progressFull = null;
        self.defaultCarSprite = null;
        self.carSprite = null;
        self.wallSprite = null;
        self.roadSprite = null;
        self.weapon0Shot.clearCache();
        self.weapon0Shot = null;
        self.weapon1Shot.clearCache();
        self.weapon1Shot = null;
        self.vehicle.clearCache();
        self.vehicle = null;
        self.aimPoint.clearCache();
        self.aimPoint = null;
        for (int i = 0; i < GameStage.spriteBytes.length; i++) {
            if (GameStage.spriteBytes[i] != null) {
                for (int j = 0; j < GameStage.spriteBytes[i].length; j++) {
                    Sprite.release(GameStage.spriteBytes[i][j]);
                }
            }
        }
        GameStage.objectList.releaseAll();
        GameStage.objectList = null;
        GameStage.objectPool.releaseAll();
        GameStage.objectPool = null;
        for (int i = 0; i < GameStage.objectCache.count(); i++) {
            Actor actor;
            if ((actor = GameStage.objectCache.get(i)) != null && actor.cellRow >= 0) {
                self.trackObjects[actor.cellRow][actor.cellCol] = actor;
                actor.cellCol = -1;
                actor.cellRow = -1;
            }
        }
        GameStage.objectCache.releaseAll();
        GameStage.objectCache = null;
        for (int i = 0; i < self.decorations.length; i++) {
            self.decorations[i] = null;
        }
        self.decorations = null;
        for (int i = 0; i < self.trackObjects.length; i++) {
            if (self.trackObjects[i] != null) {
                for (int j = 0; j < self.trackObjects[i].length; j++) {
                    if (self.trackObjects[i][j] != null) {
                        self.trackObjects[i][j].clearCache();
                    }
                    self.trackObjects[i][j] = null;
                }
            }
        }
        self.trackObjects = null;
        for (int i = 0; i < self.effects.length; i++) {
            if (self.effects[i] != null) {
                self.effects[i].clearCache();
                self.effects[i] = null;
            }
        }
        self.effects = null;
        if (self.roadTiles != null) {
            for (int i = 0; i < self.roadTiles.length; i++) {
                self.roadTiles[i] = null;
            }
            self.roadTiles = null;
        }
        if (self.signSprites != null) {
            for (int i = 0; i < self.signSprites.length; i++) {
                TrackSegment segment;
                (segment = self.signSprites[i]).values = null;
                self.signSprites[i] = null;
            }
            self.signSprites = null;
        }
        if (GameStage.trackPoints != null) {
            for (int i = 0; i < GameStage.trackPoints.length; i++) {
                if (GameStage.trackPoints[i] != null) {
                    for (int j = 0; j < GameStage.trackPoints[i].length; j++) {
                        GameStage.trackPoints[i][j] = null;
                    }
                    GameStage.trackPoints[i] = null;
                }
            }
            GameStage.trackPoints = null;
        }
        self.segmentScale = null;
        if (self.layers != null) {
            for (int i = 0; i < self.layers.length; i++) {
                self.layers[i].release();
                self.layers[i] = null;
            }
            self.layers = null;
        }
        self.signalLayer = null;
        self.gateLayer = null;
        self.roofLayer = null;
        self.wallLayer = null;
        self.rampLayer = null;
        self.edgeLayer = null;
        self.carState = null;
        self.fxLayer = null;
        self.skyLayer = null;
        Sprite.releaseAll();
    }

    /**
     * Returns 2 plus the index of the last threshold strictly exceeded, or 1 when none is. With
     * thresholds [100, 300, 600], a score of 350 gives 3, 100 gives 1 and 601 gives 4.
     */
    public static int rankForExperience(int score) {
        int level = 1;
        for (byte i = 0; i < GameStage.levelThresholds.length; i++) {
            if (score > GameStage.levelThresholds[i]) {
                level = i + 2;
            }
        }
        return level;
    }

    /**
     * Outside a level, reserve is halved and rounded to ten on every call: 125 becomes 62, then
     * 60. Each event id above 0 names a goal: 1 fire not held, 2 and 8 all data, 3 at least 20
     * weapon uses, 4 no boss alive, 5 and 7 no player damage, 6 all bonus targets, 9 all heavy
     * targets, 10 all enemies, 11 all five weapon bits. An unmet goal clears paused unless the HUD
     * shows; otherwise paused is set, secret eventId - 1 marked, and reserve added to exp below
     * rank 14.
     */
    public static void finishLevel(int eventId) {
        if (!MenuScreen.inLevel) {
            GameStage.reserve = (short) roundToTen(GameStage.reserve /= 2);
        }
        switch (eventId) {
            case 0:
                return;
            case 1:
                if (GameStage.fireHeld && !GameStage.showHud) {
                    GameStage.paused = false;
                    return;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            case 2:
                if (GameStage.dataCount != GameStage.maxData && !GameStage.showHud) {
                    GameStage.paused = false;
                    return;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            case 3:
                if (GameStage.weaponUses < 20 && !GameStage.showHud) {
                    GameStage.paused = false;
                    return;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            case 4:
                if (GameStage.bossAlive && !GameStage.showHud) {
                    GameStage.paused = false;
                    return;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            case 5:
                if (GameStage.playerDamaged && !GameStage.showHud) {
                    GameStage.paused = false;
                    return;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            case 6:
                if (GameStage.bonusTargetsDestroyed != GameStage.bonusTargetTotal && !GameStage.showHud) {
                    GameStage.paused = false;
                    return;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            case 7:
                if (GameStage.playerDamaged && !GameStage.showHud) {
                    GameStage.paused = false;
                    return;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            case 8:
                if (GameStage.dataCount != GameStage.maxData && !GameStage.showHud) {
                    GameStage.paused = false;
                    return;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            case 9:
                if (GameStage.heavyTargetsDestroyed != GameStage.heavyTargetTotal && !GameStage.showHud) {
                    GameStage.paused = false;
                    return;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            case 10:
                if (GameStage.enemiesKilled != GameStage.totalEnemies && !GameStage.showHud) {
                    GameStage.paused = false;
                    return;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            case 11:
                if (GameStage.usedWeaponMask != 31 && !GameStage.showHud) {
                    GameStage.paused = false;
                    break;
                }
                GameStage.paused = true;
                GameStage.levelSecrets[eventId - 1] = true;
                if (GameStage.level < 14) {
                    GameStage.exp += GameStage.reserve;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Outside a level points are halved and rounded to ten, so 75 becomes 40. Below rank 14, kind
     * 0 counts an enemy and kind 1 a data item, each adding to exp and setting bonusTimer to 25
     * and yOffset to 100; if exp now reaches a higher rank, the gain goes to ranksGained and
     * reaching rank 14 grants one upgrade point. Other kinds only run the rank check. At rank 14
     * or above only the counters move.
     */
    public static void addScore(int points, int kind) {
        int half;
        if (!MenuScreen.inLevel) {
            points = roundToTen(half = points / 2);
        }
        if (GameStage.level < 14) {
            if (kind == 0) {
                GameStage.enemyBonus += points;
                GameStage.exp += points;
                GameStage.score = points;
                GameStage.enemiesKilled++;
                GameStage.yOffset = 100;
                GameStage.bonusTimer = 25;
            } else if (kind == 1) {
                GameStage.dataBonus += points;
                GameStage.exp += points;
                GameStage.score = points;
                GameStage.dataCount++;
                GameStage.yOffset = 100;
                GameStage.bonusTimer = 25;
                GameStage.hudLabel = GameStage.dataCount + "/" + GameStage.maxData;
            }
            if (GameStage.level >= rankForExperience(GameStage.exp)) {
                GameStage.levelUpShown = false;
            } else {
                MenuScreen.showUpgradeHint = true;
                GameStage.levelUpShown = true;
                GameStage.ranksGained += rankForExperience(GameStage.exp) - GameStage.level;
                if ((GameStage.level = rankForExperience(GameStage.exp)) == 14) {
                    GameStage.upgradePoints++;
                }
            }
        } else {
            if (kind == 0) {
                GameStage.enemiesKilled++;
            } else if (kind == 1) {
                GameStage.dataCount++;
                GameStage.hudLabel = GameStage.dataCount + "/" + GameStage.maxData;
            }
        }
    }

    /**
     * Sets each unlocked weapon's reload time from its stats, scaled by levelTolerance percent;
     * the tables hold 2, 3, 4, 2 and 3 values per level for weapons 0 to 4, and weapon 0 has no -1
     * check. Then it counts the level's targets in trackObjects and the total reward they give.
     */
    private void applyLoadout() {
        byte weapon0Level = GameStage.abilityLevels[0];
        GameStage.reloadTimes[0] = GameStage.weapon0Stats[weapon0Level * 2] * MenuScreen.levelTolerance / 100;
        byte weapon1Level;
        if ((weapon1Level = GameStage.abilityLevels[1]) != -1) {
            GameStage.reloadTimes[1] = GameStage.weapon1Stats[weapon1Level * 3] * MenuScreen.levelTolerance / 100;
            // Arguments evaluate left to right, so all three components are 100·stat shifted left
            // by 6: a stat of 5 gives 32000 on each axis.
            GameStage.weapon1RangeSq = MathUtil.squaredLength3(GameStage.weapon1Range = (GameStage.weapon1Range = 100 * GameStage.weapon1Stats[weapon1Level * 3 + 2]) << 6, GameStage.weapon1Range, GameStage.weapon1Range);
        }
        byte weapon2Level;
        if ((weapon2Level = GameStage.abilityLevels[2]) != -1) {
            GameStage.reloadTimes[2] = GameStage.weapon2Stats[weapon2Level * 4] * MenuScreen.levelTolerance / 100;
            GameStage.weaponDurations[0] = GameStage.weapon2Stats[weapon2Level * 4 + 2];
        }
        byte weapon3Level;
        if ((weapon3Level = GameStage.abilityLevels[3]) != -1) {
            GameStage.reloadTimes[3] = GameStage.weapon3Stats[weapon3Level * 2] * MenuScreen.levelTolerance / 100;
            GameStage.weaponDurations[1] = GameStage.weapon3Stats[weapon3Level * 2 + 1];
        }
        byte weapon4Level;
        if ((weapon4Level = GameStage.abilityLevels[4]) != -1) {
            GameStage.reloadTimes[4] = GameStage.weapon4Stats[weapon4Level * 3] * MenuScreen.levelTolerance / 100;
            GameStage.weaponDurations[2] = GameStage.weapon4Stats[weapon4Level * 3 + 2];
        }
        GameStage.totalEnemies = 0;
        GameStage.maxData = 0;
        GameStage.totalReward = 0;
        GameStage.bonusTargetTotal = 0;
        GameStage.heavyTargetTotal = 0;
        for (int i = 0; i < trackObjects.length; i++) {
            if (trackObjects[i] != null) {
                for (int j = 0; j < trackObjects[i].length; j++) {
                    if (trackObjects[i][j] != null) {
                        // Levels 9–10 count as heavy targets and 16–17 as bonus targets; 9 to 17
                        // all count as enemies with reward spriteShorts[level][2], and 38 counts a
                        // data item.
                        switch (trackObjects[i][j].level) {
                            case 9:
                            case 10:
                                GameStage.totalReward += GameStage.spriteShorts[trackObjects[i][j].level][2];
                                GameStage.totalEnemies++;
                                GameStage.heavyTargetTotal++;
                                break;
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                GameStage.totalReward += GameStage.spriteShorts[trackObjects[i][j].level][2];
                                GameStage.totalEnemies++;
                                break;
                            case 16:
                            case 17:
                                GameStage.totalReward += GameStage.spriteShorts[trackObjects[i][j].level][2];
                                GameStage.totalEnemies++;
                                GameStage.bonusTargetTotal++;
                                break;
                            case 38:
                                GameStage.maxData++;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rounds half up to the nearest ten: 45 gives 50 and 44 gives 40. Integer division truncates
     * toward zero, so -7 gives 0.
     */
    public static int roundToTen(int value) {
        int tens;
        int rounded;
        return rounded = (tens = (value + 5) / 10) * 10;
    }

    /**
     * Selection sort of the draw list by camera depth, nearest first; quadratic in the list size.
     */
    private static void sortSprites() {
        int count = GameStage.objectList.count();
        for (int i = 0; i < count - 1; i++) {
            int min = GameStage.objectList.get(i).oldPos.y;
            int minIndex = i;
            for (int j = i + 1; j < count; j++) {
                int value;
                if ((value = GameStage.objectList.get(j).oldPos.y) < min) {
                    min = value;
                    minIndex = j;
                }
            }
            if (minIndex > i) {
                GameStage.objectList.swap(i, minIndex);
            }
        }
    }

    /**
     * Last result of findTarget, read by tick's weapon code.
     */
    private static Actor targetObject;
    /**
     * Scratch for findTarget's scan.
     */
    private static Actor nearestObject;
    /**
     * Ship ring filled at resetState step 21; effectIndex advances once per addEffect.
     */
    private EscortShip[] effects;
    private int effectIndex;

    /**
     * Screen centre used by projectX and projectY.
     */
    private static int centerY2;
    private static int centerX2;
    /**
     * Line-cell state refreshed by tick and drawn by onFrameEnd: cellData holds eight five-int
     * records and cellCount how many of its ints are in use.
     */
    private static boolean showCells;
    private static int cellCount;
    private static int cellFrame;
    private static int[] cellData;
    /**
     * Offset range and depth span for new cells, set at resetState step 21.
     */
    private static int spawnRange;
    private static int spawnOffset;
    private static int spawnMin;
    private static int spawnMax;

    /**
     * Start values read by readTrackData and used by initLevel.
     */
    private static int startX;
    private static int startY;
    private static int startZ;
    private static int startAngle;

    /**
     * Ints per object record for kinds 0, 1 and 2 in readSpriteData.
     */
    private static byte[] levelKeys = {14, 8, 6};
    private static int[] levelInts;
    /**
     * Segment currently sampled by addSegments.
     */
    private static TrackSegment currentSegment2;

    /**
     * Level stream, open from step 3 to step 8 of resetState.
     */
    private DataReader levelReader;
    /**
     * cullLeft and cullRight are track positions in 16.16 for the near and far ends of the sample
     * window, each kept within the track length; cullTop and cullBottom are the first and last
     * decoration indices in view, -1 when none.
     */
    private int cullLeft, cullRight, cullTop, cullBottom;
    /**
     * Next resetState loading step.
     */
    public static int stage2 = 0;

    /**
     * Road row batch number for steps 14 to 19.
     */
    private static int segmentCounter;
}
