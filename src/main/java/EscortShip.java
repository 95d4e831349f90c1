/**
 * Drives a track-side ship or object whose whole behavior is picked by `level`: `update()` builds
 * its sprites, projectiles and escort ships, `stop()` places it and sets its numbers, and `tick()`
 * runs a per-frame state machine keyed by `level` and `stage`. A level-18 ship owns four escorts,
 * links itself as their `parent`, ticks them inside its own tick and hands attack turns to them
 * one at a time. Escorts follow the parent's position and report a loss back through
 * `breakFormation` and `startRetreat`. `update()` must run before `stop()` and `tick()`, because
 * they use the `cache`, `model` and `escorts` it creates. The static fields are shared by every
 * instance.
 */
public class EscortShip extends Actor {
   /**
    * Set only on the four escorts that a level-18 ship creates in `update()`; the other levels
    * leave it null.
    */
   private EscortShip parent;
   /**
    * Round-robin counter for level 6: each shot uses slot `projectileIndex % projectiles.length`.
    */
   private int projectileIndex;
   private Projectile[] projectiles;
   /**
    * Level 18 only: four escorts in slot order (two level 21, one level 20, one level 19), also
    * indexed by `phase % 4`.
    */
   private EscortShip[] escorts;
   protected int sheetIndex;
   int formationSlot;
   int index;
   /**
    * Frames left before the level-18 ship hands the attack to the next escort. It can go below
    * zero, and then the handover is tried again on each later frame.
    */
   private int waitTimer;
   /**
    * Pause after each escort's attack, indexed like `escorts`. Slots 0 and 1 share one table
    * value.
    */
   private int[] waitTimes;
   /**
    * Frames until level 6 may fire again. It is reloaded from `cache[3]` only when a target was
    * found.
    */
   private int fireTimer;
   final Vector3 scratch = new Vector3();
   public boolean isActive;
   /**
    * Frames until the level-18 ship next drops a hazard effect; reloaded from `fireDelay`.
    */
   private int fireCooldown;
   /**
    * Height above the ground in coarse steps. `setPhase` adds it to the depth frame, so a ship
    * higher up uses a later sprite frame.
    */
   private int altitude = 0;
   public int speed;
   public int angle;
   protected int turnTimer;
   int rotation;
   protected int[] stats;
   final Vector3 velocity2 = new Vector3();
   /**
    * When true, `moveAlongPath` keeps the current height instead of easing it, so the tick's own
    * upward steps add up.
    */
   private boolean isLanding = false;
   /**
    * Reload value for `fireCooldown`. `breakFormation` cuts it by 2 for each escort lost.
    */
   private int fireDelay;
   Sprite model;
   Sprite tailModel;
   /**
    * Turn counter of the level-18 ship. `phase % 4` names the escort whose turn it is, and it only
    * grows.
    */
   private int phase;
   int stage;
   int stageTimer;
   boolean launched;
   boolean hidden;
   /**
    * Per-frame growth of `sharedAccum` while retreating. It is set in `startRetreat` and zeroed
    * when a level-18 ship is placed.
    */
   private static int sharedStep;
   /**
    * Extra side spacing that `followParent` adds to the left and right escorts, so they spread
    * apart during a retreat.
    */
   private static int sharedAccum;
   Sprite wingModel;
   Sprite shadowModel;
   /**
    * Zero until the level-18 ship's final phase starts. After that it counts frames up to 30
    * between paired shots, and while it is nonzero `stun` has no effect.
    */
   private static int phaseCounter = 0;
   private static Vector3 tmpVec = new Vector3();
   private static Vector3 spawnPos = new Vector3();
   byte modelId;

   /**
    * Puts the object on the track at `location` with `cache[1]` as its speed percentage. A
    * negative `trackIndex` means the height comes from `GameStage.updateObjectHeight` and the
    * stored track index is left unchanged. It sets `level` from `index`, registers with the scene
    * and gives one bar. `cache` and `model` must already exist, so `update()` has to run first.
    */
   public final void launch(Vector3 location, int angle, int speed, int trackIndex, byte index) {
      this.pos.set(location);
      if (trackIndex < 0) {
         GameStage.updateObjectHeight(this);
      } else {
         this.trackIndex = trackIndex;
      }

      this.level = index;
      this.angle = angle;
      this.cache[1] = speed;
      RoadRaceScene.registerObject(this);
      this.launched = true;
      this.onTrack = true;
      this.bars = 1;
      this.model.visible = true;
      this.model.setAnimation(5);
      this.model.update();
   }

   /**
    * Freezes a live ship for `frames` frames by loading `hitDelay`. It is ignored once the
    * level-18 final phase has begun (`phaseCounter > 0`). An attacking level-18 ship (stage 1)
    * moves to stage 2, where `tick` counts `hitDelay` down and then returns to stage 1.
    */
   public void stun(int frames) {
      if (this.active) {
         if (this.bars > 0) {
            if (phaseCounter > 0) {
               return;
            }

            this.hitDelay = frames;
            if (this.shadowModel != null) {
               this.shadowModel.visible = true;
               this.shadowModel.setAnimation(0);
               this.shadowModel.update();
            }

            if (this.stage == 1) {
               this.stage = 2;
            }

            int projState;
            // A stunned level-20 escort cancels its one shot if that shot is still in state 1 or
            // 2, so the shot does not finish while the ship is frozen.
            if (this.level == 20 && ((projState = this.projectiles[0].state) == 1 || projState == 2)) {
               this.projectiles[0].state = -1;
            }
         }
      }
   }

   /**
    * Takes this escort out of the attack cycle (stage 3) and cancels any of its shots still in
    * state 1 or 2. Animation state 0 marks a ship still alive and state 2 a defeated one, the same
    * pair the level-18 rotation uses.
    */
   private void releaseWeapons() {
      this.stage = 3;

      for(int i = 0; i < this.projectiles.length; ++i) {
         int projState;
         if ((projState = this.projectiles[i].state) == 1 || projState == 2) {
            this.projectiles[i].state = -1;
         }
      }

      if (this.bars > 0) {
         if (this.model != null) {
            this.model.animState = 0;
         }
      } else {
         if (this.model != null) {
            this.model.animState = 2;
         }
      }
   }

   /**
    * Frees sprite handles, then clears every projectile and escort recursively, and nulls each
    * field. A repeated call finds the fields null and skips them.
    */
   public void clearCache() {
      super.clearCache();
      if (this.model != null) {
         Sprite.release(this.model.handle);
      }

      this.model = null;
      if (this.shadowModel != null) {
         Sprite.release(this.shadowModel.handle);
      }

      this.shadowModel = null;
      if (this.wingModel != null) {
         Sprite.release(this.wingModel.handle);
      }

      this.wingModel = null;
      if (this.tailModel != null) {
         Sprite.release(this.tailModel.handle);
      }

      this.tailModel = null;
      this.stats = null;
      if (this.projectiles != null) {
         for(int i = 0; i < this.projectiles.length; ++i) {
            this.projectiles[i].clearCache();
         }

         this.projectiles = null;
      }

      if (this.escorts != null) {
         for(int i = 0; i < this.escorts.length; ++i) {
            this.escorts[i].clearCache();
         }

         this.escorts = null;
      }

      this.waitTimes = null;
   }

   /**
    * Moves the ship one step along the local track direction. That direction is the normalized sum
    * of the track vectors at `trackAnchor` and `segOffset`. A heading that turns too far from it
    * is pulled back to the edge of the allowed cone first.
    */
   public final void applyAvoidance() {
      super.decayPower();
      tmpVec.set(GameStage.trackPoints[this.trackAnchor % GameStage.segmentCount][2]).add(GameStage.trackPoints[this.segOffset % GameStage.segmentCount][2]).normalize2();
      // Keep the heading within about 20 degrees of the track direction (16.16 fixed point cos/sin)
      if (61583 > MathUtil.multiply(this.velocity2.x, tmpVec.x) + MathUtil.multiply(this.velocity2.y, tmpVec.y)) {
         int sx;
         int sy;
         // The sign of the cross product picks the side: the heading is rebuilt as the track
         // direction turned by +20 or −20 degrees on the side the ship was already on. Example:
         // with track direction (65536, 0) and a positive cross product, the new heading is
         // (61583, 22414).
         if (tmpVec.cross2D(this.velocity2) >= 0) {
            sx = MathUtil.multiply(tmpVec.x, 61583) - MathUtil.multiply(tmpVec.y, 22414);
            sy = MathUtil.multiply(tmpVec.x, 22414) + MathUtil.multiply(tmpVec.y, 61583);
         } else {
            sx = MathUtil.multiply(tmpVec.x, 61583) - MathUtil.multiply(tmpVec.y, -22414);
            sy = MathUtil.multiply(tmpVec.x, -22414) + MathUtil.multiply(tmpVec.y, 61583);
         }

         this.velocity2.set(sx, sy, 0);
      }

      // Because of the double negation this is the plain dot product of heading and track
      // direction. Scaling the track's z slope by it makes the ship climb or dip with the road in
      // proportion to how closely it follows it.
      int along = MathUtil.multiply(this.velocity2.x, tmpVec.x) - MathUtil.multiply(this.velocity2.y, -tmpVec.y);
      this.velocity2.z = MathUtil.multiply(tmpVec.z, along);
      // The previous direction in `scratch` is weighted by `rotation` before the new heading is
      // added, so a larger `rotation` turns more slowly. The result is normalized and then scaled
      // by `speed`.
      this.scratch.scale(this.rotation).add(this.velocity2);
      this.scratch.normalize3();
      tmpVec.set(this.scratch).scale(this.speed);
      this.pos.add(tmpVec).add(0, 0, -GameStage.clearance);
   }

   /**
    * Places and arms the object for its level after `update()` has built it. The result comes from
    * `Actor.stop()`, except where a case overrides it. Levels 16 and 17 return false and reset
    * when they have no model. The bar count is first reloaded from the level's `spriteShorts` row.
    */
   public final boolean stop() {
      boolean result = super.stop();
      if (GameStage.spriteShorts[this.level] != null) {
         this.bars = GameStage.spriteShorts[this.level][0];
         this.maxBars = this.bars;
      }

      switch(this.level) {
      case 6:
         this.state = 5;
         this.stage = 0;
         this.cache[7] = GameStage.spriteCoords[this.level][0];
         this.cache[1] = GameStage.spriteCoords[this.level][1];
         this.stageTimer = GameStage.spriteCoords[this.level][2];
         this.cache[3] = GameStage.spriteCoords[this.level][5];
         // Level 6 starts on the player's segment, raised by its height offset times the entry
         // frame count. It copies the player's track position so that both use the same segment
         // numbers.
         this.pos.set(GameStage.getSegmentPoint(((Actor)GameStage.player).trackIndex, 0));
         this.pos.z += this.cache[7] * this.stageTimer;
         this.onTrack = true;
         this.angle = GameStage.player.angle;
         this.turnTimer = 0;
         // Example: player speed 200 with `cache[1]` = 90 gives speed 180. `moveAlongPath`
         // recomputes this every frame.
         this.speed = MathUtil.percentOf(GameStage.player.speed, this.cache[1]);
         this.trackIndex = ((Actor)GameStage.player).trackIndex;
         this.segOffset = GameStage.player.segOffset;
         this.trackAnchor = GameStage.player.trackAnchor;
         this.model.visible = true;
         this.model.setAnimation(0);
         this.model.update();
         this.model.animState = 0;
         break;
      case 16:
      case 17:
         if (this.model == null) {
            this.reset();
            return false;
         }

         this.model.visible = true;
         this.isActive = true;
         this.state = 2;
         // `stats` points at the shared table row, so the swap below changes
         // `GameStage.spriteCoords` itself. The swap makes `stats[5]` the smaller of the two
         // values.
         this.stats = GameStage.spriteCoords[this.level];
         result = true;
         this.stage = 0;
         this.cache[1] = this.stats[1];
         this.cache[4] = this.pos.x;
         this.cache[5] = this.pos.y;
         this.cache[6] = this.pos.z;
         if (this.level == 17) {
            // Level 17 starts 80 units to the side opposite the player's steering: a negative
            // player angle gives +80. `cache[3]` keeps that sign.
            this.cache[3] = GameStage.player.angle < 0 ? 1 : -1;
            this.cache[8] = this.cache[3] * 80;
            int sideOffset = this.cache[8];
            this.pos.set(GameStage.getSegmentPoint(GameStage.player.trackAnchor, sideOffset));
         } else {
            this.cache[3] = 0;
         }

         GameStage.updateObjectHeight(this);
         if (this.stats[5] > this.stats[6]) {
            int swap = this.stats[6];
            this.stats[6] = this.stats[5];
            this.stats[5] = swap;
         }

         this.onPositioned(GameStage.spriteShorts[this.level][0], 0);
         this.turnTimer = 1;
         if (GameStage.oneLifeLeft) {
            this.bars = 1;
            this.maxBars = this.bars;
         }
         break;
      case 18:
         this.stage = 0;
         this.cache[7] = GameStage.spriteCoords[this.level][0];
         this.cache[1] = GameStage.spriteCoords[this.level][1];
         this.stageTimer = GameStage.spriteCoords[this.level][2];
         this.cache[3] = GameStage.spriteCoords[this.level][3];
         this.fireDelay = GameStage.spriteCoords[this.level][4];
         this.fireCooldown = this.fireDelay;
         // Level 18 is placed `cache[3] + 1` segments ahead of the player. All three track
         // counters get the same lead so that steering and speed matching agree. It starts higher
         // by `cache[7]` plus 3.0 for each entry frame.
         this.pos.set(GameStage.getSegmentPoint(((Actor)GameStage.player).trackIndex + this.cache[3] + 1, 0));
         this.pos.z += this.cache[7] + this.stageTimer * 196608;
         this.onTrack = true;
         this.isLanding = false;
         this.angle = 0;
         this.speed = MathUtil.percentOf(GameStage.player.speed, this.cache[1]);
         this.trackIndex = ((Actor)GameStage.player).trackIndex + this.cache[3] + 1;
         this.segOffset = GameStage.player.segOffset + this.cache[3] + 1;
         this.trackAnchor = GameStage.player.trackAnchor + this.cache[3] + 1;
         result = true;
         this.model.setAnimation(0);
         this.model.update();
         // These statics are shared by every instance, so a new level-18 ship restarts the escort
         // spread at zero.
         sharedAccum = 0;
         sharedStep = 0;

         // The escorts already exist from `update()`, which is why that method must come first.
         // Only here do they join the scene.
         for(int i = 0; i < this.escorts.length; ++i) {
            RoadRaceScene.registerObject(this.escorts[i]);
         }
         break;
      case 35:
      case 36:
      case 37:
      case 38:
         result = true;
         // Levels 35 to 38 start at their current spot with zero speed. Their height comes from
         // `GameStage.updateObjectHeight` because `trackIndex` is −1. `cache[4..6]` records the
         // spawn point.
         this.launch(this.pos, 0, 0, -1, this.level);
         this.cache[4] = this.pos.x;
         this.cache[5] = this.pos.y;
         this.cache[6] = this.pos.z;
         break;
      default:
         this.model.visible = true;
         this.cached = true;
      }

      return result;
   }

   public final void reset() {
      super.reset();
   }

   /**
    * Builds the per-level parts: sprites, the projectile pool and, for level 18, the escorts. It
    * also allocates the nine-slot `cache` that `stop()` and `tick()` index. Level 0 only gets a
    * bare sprite and state −1, with no `cache`.
    */
   public final void update() {
      if (this.level == 0) {
         if (this.modelId > -1) {
            this.model = new Sprite(this.modelId);
            this.model.visible = true;
            this.model.setAnimation(0);
            this.model.update();
         }

         this.state = -1;
      } else {
         this.cache = new int[9];
         if (GameStage.spriteShorts[this.level] != null) {
            this.bars = GameStage.spriteShorts[this.level][0];
            this.maxBars = this.bars;
         }

         switch(this.level) {
         case 6:
            this.modelId = GameStage.spriteBytes[this.level][0];
            this.model = new Sprite(this.modelId);
            int created = 0;
            this.projectileIndex = 0;
            // The pool holds column 3 plus column 4 shots. Even slots take kind 28 until the
            // smaller count is used up, and every other slot takes kind 27. Only the kind matching
            // column 4 gets column 6 scaled by `levelSpeed`. Example: columns 3 and 4 = 2 and 3
            // give slots 0 and 2 kind 28 with value 0, and slots 1, 3 and 4 kind 27.
            this.projectiles = new Projectile[GameStage.spriteCoords[this.level][3] + GameStage.spriteCoords[this.level][4]];

            for(int i = 0; i < this.projectiles.length; ++i) {
               if (GameStage.spriteCoords[this.level][3] < GameStage.spriteCoords[this.level][4]) {
                  if (i % 2 == 0 && created < GameStage.spriteCoords[this.level][3]) {
                     this.projectiles[i] = new Projectile((byte)2, (byte) 28, this, 0);
                     ++created;
                  } else {
                     this.projectiles[i] = new Projectile((byte)2, (byte) 27, this, GameStage.spriteCoords[this.level][6] * MenuScreen.levelSpeed / 100);
                  }
               } else if (i % 2 == 0 && created < GameStage.spriteCoords[this.level][4]) {
                  this.projectiles[i] = new Projectile((byte)2, (byte) 28, this, GameStage.spriteCoords[this.level][6] * MenuScreen.levelSpeed / 100);
                  ++created;
               } else {
                  this.projectiles[i] = new Projectile((byte)2, (byte) 27, this, 0);
               }
            }
            break;
         case 16:
         case 17:
            this.createModels(GameStage.spriteBytes[this.level][1], GameStage.spriteBytes[this.level][2], GameStage.spriteBytes[this.level][0]);
            this.sheetIndex = -1;
            break;
         case 18:
            phaseCounter = 0;
            this.active = true;
            this.escorts = new EscortShip[4];
            this.waitTimes = new int[4];
            this.waitTimes[0] = GameStage.spriteCoords[this.level][5];
            this.waitTimes[1] = GameStage.spriteCoords[this.level][5];
            this.waitTimes[2] = GameStage.spriteCoords[this.level][6];
            this.waitTimes[3] = GameStage.spriteCoords[this.level][7];
            this.cache[8] = GameStage.spriteCoords[this.level][8];
            this.phase = 0;
            this.waitTimer = 0;
            this.escorts[0] = new EscortShip((byte)21);
            this.escorts[1] = new EscortShip((byte)21);
            this.escorts[2] = new EscortShip((byte)20);
            this.escorts[3] = new EscortShip((byte)19);

            // Each escort's `update()` allocates its `cache`, so the slot codes below can only be
            // written after it. Written earlier, they would be lost or fail on a null array.
            for(int i = 0; i < this.escorts.length; ++i) {
               this.escorts[i].parent = this;
               this.escorts[i].update();
            }

            // Slot codes read by `followParent`: −1 left side, 1 right side, 2 below the parent, 0
            // raised toward the player.
            this.escorts[0].cache[8] = -1;
            this.escorts[1].cache[8] = 1;
            this.escorts[2].cache[8] = 2;
            this.escorts[3].cache[8] = 0;
            this.createModels(GameStage.spriteBytes[this.level][1], GameStage.spriteBytes[this.level][2], GameStage.spriteBytes[this.level][0]);
            this.model.setAnimation(0);
            this.model.update();
            // Only stage 11 gives the level-18 ship its pair of kind-40 shots. The final-phase
            // volley in `tick` fires `projectiles[0]` and `[1]`.
            if (GameStage.stage == 11) {
               this.projectiles = new Projectile[2];

               for(int i = 0; i < this.projectiles.length; ++i) {
                  this.projectiles[i] = new Projectile((byte)2, (byte) 40, this, GameStage.spriteShorts[this.level][1]);
               }
            }
            break;
         case 19:
         case 20:
         case 21:
            this.state = 4;
            this.active = true;
            if (GameStage.spriteBytes[this.level] != null) {
               this.modelId = GameStage.spriteBytes[this.level][0];
               // Escorts take their wing and tail sprites from level 18's row and only the shadow
               // from their own row.
               this.createModels(GameStage.spriteBytes[this.level][1], GameStage.spriteBytes[18][2], GameStage.spriteBytes[18][0]);
            } else {
               this.modelId = -1;
            }

            this.onTrack = false;
            // Escorts start in stage 2, waiting for their turn; the parent sets stage 1 to attack.
            // `cache[1]` keeps the reload interval that `stageTimer` is refilled from after each
            // shot.
            this.stage = 2;
            this.projectiles = new Projectile[GameStage.spriteCoords[this.level][0]];
            this.stageTimer = GameStage.spriteCoords[this.level][1];
            this.cache[1] = this.stageTimer;
            int projectileKind = 31;
            if (this.level == 20) {
               projectileKind = 33;
            } else if (this.level == 19) {
               projectileKind = 32;
            }

            short damage = GameStage.spriteShorts[this.level][1];

            for(int i = 0; i < this.projectiles.length; ++i) {
               this.projectiles[i] = new Projectile((byte)2, (byte)projectileKind, this, damage);
            }
            break;
         case 35:
         case 36:
         case 37:
         case 38:
            this.cache[1] = 0;
            this.angle = 0;
            this.bars = 1;
            this.createModels(-1, -1, -1);
            break;
         default:
            this.createModels(GameStage.spriteBytes[this.level][1], GameStage.spriteBytes[this.level][2], GameStage.spriteBytes[this.level][0]);
         }

      }
   }

   /**
    * Draws at the projected screen point. An active ship draws its tail overlay under the body and
    * its wing and shadow overlays over it, and each visible overlay advances its animation once it
    * is drawn. The power bar sits 10 pixels above.
    */
   public final void render(Vector3[] cameraMatrix, Graphics2 g) {
      if (this.model != null) {
         int screenX = GameStage.toScreenX(this.screenPos.x);
         int screenY = GameStage.toScreenY(this.screenPos.z);
         if (this.active) {
            if (this.tailModel.visible) {
               this.tailModel.drawAt(screenX, screenY);
               this.tailModel.update();
            }

            this.model.drawAt(screenX, screenY);
            if (this.wingModel.visible) {
               this.wingModel.drawAt(screenX, screenY);
               this.wingModel.update();
            }

            if (this.shadowModel.visible) {
               this.shadowModel.drawAt(screenX, screenY);
               this.shadowModel.update();
            }
         } else {
            this.model.drawAt(screenX, screenY);
         }

         this.drawPowerBar(g, screenX, screenY - 10);
      }
   }

   public void tick() {
      // Each ship level runs its own branch and returns. Only levels 35 to 38 reach the shared
      // falling and pickup code after the switch.
      switch(this.level) {
      case 6:
         this.model.animState = 0;
         switch(this.stage) {
         case 0:
            moveAlongPath();
            // Post-decrement: stage 0 lasts `stageTimer + 1` frames.
            if (this.stageTimer-- <= 0) {
               this.stage = 1;
               this.cache[1] = 100;
               this.stageTimer = GameStage.weaponDurations[0];
            }
            break;
         case 1: {
            // Speed matching: 110% when behind the player, 95% when ahead and 102% when level,
            // which keeps the ship close to the player.
            if (this.trackIndex < ((Actor)GameStage.player).trackIndex) {
               this.cache[1] = 110;
            } else if (this.trackIndex > ((Actor)GameStage.player).trackIndex) {
               this.cache[1] = 95;
            } else {
               this.cache[1] = 102;
            }

            // Every 15 frames it swings 30 to 60 units toward the other side and is clamped to
            // ±80, so it weaves. The sprite animation follows the turn direction.
            if (--this.turnTimer <= 0) {
               this.turnTimer = 15;
               int turn = CodecUtil.randomRange(30, 60);
               if (this.angle > 0) {
                  this.angle -= turn;
                  this.model.setAnimation(2);
                  if (this.angle < -80) {
                     this.angle = -80;
                  }
               } else {
                  this.angle += turn;
                  this.model.setAnimation(1);
                  if (this.angle > 80) {
                     this.angle = 80;
                  }
               }
            }

            moveAlongPath();
            Actor target;
            // A shot goes out only when a target is found. Otherwise `fireTimer` stays at or below
            // zero and the search runs again on the next frame.
            if (--this.fireTimer <= 0 && (target = RoadRaceScene.findTarget(null, -1L)) != null) {
               this.fireTimer = this.cache[3];
               this.projectiles[this.projectileIndex % this.projectiles.length].attach(target, 0);
               RoadRaceScene.registerObject(this.projectiles[this.projectileIndex % this.projectiles.length]);
               this.model.animState = 1;
               this.projectileIndex++;
            }

            if (this.stageTimer-- <= 0) {
               this.stage = 2;
               this.cache[1] = 100;
               this.stageTimer = 5;
            }
            break;
         }
         case 2:
            if (this.stageTimer-- <= 0) {
               this.stage = 3;
               this.cache[1] = 50;
               this.model.visible = true;
            }

            this.isLanding = true;
            // Rises 3.0 per frame for the six frames of stage 2 (timer 5 down to 0, checked after
            // decrement).
            this.pos.z += 196608;
            break;
         case 3:
            // Stage 3 ends once the player's anchor segment has reached the ship's segment.
            if (this.trackIndex <= GameStage.player.trackAnchor) {
               this.reset();
            }
            break;
         default:
            break;
         }

         this.model.update();
         return;
      case 18:
         if (this.onTrack) {
            int groundZ = GameStage.trackPoints[this.trackIndex % GameStage.segmentCount][0].z + this.cache[7];
            if (this.pos.z > groundZ) {
               // Height above the ground plus offset, in units of 20.0.
               this.altitude = (this.pos.z - groundZ) / 1310720;
            }
         }

         // Passing track column 9 ends the fight. In game stage 4 the ship simply retreats.
         // Otherwise the first such frame disarms every escort and starts the final phase, and a
         // stunned ship goes straight back to the attack state.
         if (((Actor)GameStage.player).trackIndex >= GameStage.spriteCoords[this.level][9]) {
            if (GameStage.stage == 4) {
               this.startRetreat(true, false);
            } else {
               if (phaseCounter == 0) {
                  for(int i = 0; i < this.escorts.length; ++i) {
                     this.escorts[i].releaseWeapons();
                  }

                  phaseCounter = 1;
                  if (this.hitDelay >= 0) {
                     this.hideShadow();

                     for(int i = 0; i < this.escorts.length; ++i) {
                        this.escorts[i].hideShadow();
                     }

                     this.stage = 1;
                     this.waitTimer = 1;
                  }
               }

               this.model.animState = 2;
            }
         }

         switch(this.stage) {
         case 0:
            moveAlongPath();
            this.hitDelay--;
            // At the end of the approach the ship goes to stage 2 if a stun from `stun` is still
            // running, or straight to stage 1 otherwise.
            if (this.stageTimer-- <= 0) {
               if (this.hitDelay >= 0) {
                  this.stage = 2;
               } else {
                  this.stage = 1;
               }

               this.cache[1] = 100;
            }
            break;
         case 1: {
            if (GameStage.lapTimerA > 0) {
               this.startRetreat(false, false);
            }

            // Matches speed to stay `cache[3]` segments ahead of the player, with the same 110, 95
            // and 102 percent rule as level 6.
            if (this.trackIndex < ((Actor)GameStage.player).trackIndex + this.cache[3]) {
               this.cache[1] = 110;
            } else if (this.trackIndex > ((Actor)GameStage.player).trackIndex + this.cache[3]) {
               this.cache[1] = 95;
            } else {
               this.cache[1] = 102;
            }

            moveAlongPath();
            if (--this.fireCooldown <= 0) {
               // Drops a hazard effect three segments ahead at a random side offset from −80 to
               // 80, at the ship's own height instead of the road's.
               int sideOffset = CodecUtil.randomRange(-80, 80);
               spawnPos.set(GameStage.getSegmentPoint(this.trackIndex + 3, sideOffset));
               spawnPos.z = this.pos.z;
               GameStage.raceScene.addEffect(spawnPos, 0, sideOffset, this.trackIndex + 3, (byte) 36);
               this.fireCooldown = this.fireDelay;
            }

            if (phaseCounter > 0) {
               // The counter is compared before it is increased and then set back to 1, so the
               // volley goes out once every 30 frames. It only counts while `lapTimerA` is not
               // positive. The `break` skips the escort rotation during the final phase.
               if (GameStage.lapTimerA <= 0 && phaseCounter++ == 30) {
                  this.projectiles[0].attach(GameStage.player, 1);
                  this.projectiles[1].attach(GameStage.player, -1);
                  RoadRaceScene.registerObject(this.projectiles[0]);
                  RoadRaceScene.registerObject(this.projectiles[1]);
                  phaseCounter = 1;
               }
               break;
            }

            // Turn handover: the escort whose turn ends goes back to waiting (stage 2) if alive,
            // or to done (stage 3). Then `phase` steps forward at most four times to the next
            // waiting escort. Example: with phase 0 and escorts 0 and 1 alive, escort 0 waits
            // again and escort 1 attacks.
            if (this.waitTimer-- <= 0) {
               EscortShip current;
               if ((current = this.escorts[this.phase % 4]).bars > 0) {
                  if (current.model != null) {
                     current.model.animState = 0;
                  }

                  current.stage = 2;
               } else {
                  if (current.model != null) {
                     current.model.animState = 2;
                  }

                  current.stage = 3;
               }

               int limit = this.phase + 4;
               EscortShip next;

               do {
                  this.phase++;
               } while ((next = this.escorts[this.phase % 4]).stage != 2 && this.phase < limit);

               // No waiting escort leaves `waitTimer` at or below zero, so the search runs again
               // next frame. The escort just set back to stage 2 can be picked again after four
               // steps when it is the only one alive.
               if (next.stage == 2) {
                  next.stage = 1;
                  next.cache[3] = 0;
                  // `cache[8]` is the delay before the new attacker's first shot. `breakFormation`
                  // shortens it by 2 for each loss.
                  next.stageTimer = this.cache[8];
                  if (next.model != null) {
                     next.model.animState = 1;
                  }

                  if (next.level == 19) {
                     this.model.animState = 1;
                  } else {
                     this.model.animState = 0;
                  }

                  this.waitTimer = this.waitTimes[this.phase % 4];
               }
            }
            break;
         }
         case 2:
            if (this.trackIndex < ((Actor)GameStage.player).trackIndex + this.cache[3]) {
               this.cache[1] = 110;
            } else if (this.trackIndex > ((Actor)GameStage.player).trackIndex + this.cache[3]) {
               this.cache[1] = 95;
            } else {
               this.cache[1] = 102;
            }

            moveAlongPath();
            // Stun recovery: when `hitDelay` runs out, the shadows of the ship and every escort
            // are hidden and the attack cycle starts again at the next frame.
            if (this.hitDelay-- <= 0) {
               this.hideShadow();

               for(int i = 0; i < this.escorts.length; ++i) {
                  this.escorts[i].hideShadow();
               }

               this.stage = 1;
               this.waitTimer = 1;
            }
            break;
         case 3:
            // After the 20 retreat frames set by `startRetreat`, the race event code in `cache[3]`
            // (2 or 3) is sent and the ship stops updating its movement.
            if (this.stageTimer-- <= 0) {
               RoadRaceScene.startRaceEvent(this.cache[3]);
               break;
            }

            if (this.isLanding) {
               // Climbs 6.0 per frame while `isLanding`, and `moveAlongPath` keeps that height.
               this.pos.z += 393216;
            }

            moveAlongPath();
            sharedAccum += sharedStep;
            break;
         default:
            break;
         }

         // Escorts are ticked only from here. After moving, each takes the parent's track index
         // and depth frame so that its sprite scales like the parent's, and then its view position
         // is recomputed.
         for(int i = 0; i < this.escorts.length; ++i) {
            this.escorts[i].tick();
            EscortShip escort = this.escorts[i];
            int parentTrack = this.trackIndex;
            int parentPower = this.power;
            escort.trackIndex = parentTrack;
            escort.power = parentPower;
            if (escort.model != null) {
               int frame = escort.model.currentFrame();
               Actor.applyTrackAt(escort.model, escort.power, frame);
            }

            GameStage.raceScene.rotateInto(escort.pos, ((Actor)escort).oldPos);
         }
         return;
      case 19:
         this.followParent();
         if (this.stage == 1 && --this.stageTimer <= 0) {
            // Alternates sides: even shots use projectile 0 with negated launch offsets, odd shots
            // use projectile 1. The counter only advances when that projectile is ready, so a busy
            // one blocks the volley until it is.
            int side = this.cache[3] % 2;
            if (this.projectiles[side].isReady()) {
               int sign = side == 0 ? -1 : 1;
               this.projectiles[side].launchAt(GameStage.player, GameStage.spriteCoords[this.level][2] * sign, GameStage.spriteCoords[this.level][3] * sign);
               RoadRaceScene.registerObject(this.projectiles[side]);
               this.cache[3]++;
               this.stageTimer = this.cache[1];
            }
         }
         return;
      case 20:
         this.followParent();
         if (this.stage == 1 && --this.stageTimer <= 0) {
            // The single shot is attached again every `cache[1]` frames, whatever state it is in.
            this.projectiles[0].attach(GameStage.player, 0);
            RoadRaceScene.registerObject(this.projectiles[0]);
            this.stageTimer = this.cache[1];
         }
         return;
      case 21:
         this.followParent();
         if (this.stage == 1 && --this.stageTimer <= 0) {
            int free;
            // Uses the first free shot in the pool. The running count in `cache[3]` goes to
            // `attach`, so each shot gets a different value.
            if ((free = Projectile.findInactive(this.projectiles)) >= 0) {
               this.projectiles[free].attach(GameStage.player, this.cache[3]);
               RoadRaceScene.registerObject(this.projectiles[free]);
               this.cache[3]++;
               this.stageTimer = this.cache[1];
            }
         }
         return;
      case 35:
      case 37:
         // Rolling objects head for the next segment at lateral offset `angle`. Level 35 slows by
         // 2 percent per frame, so from 100 it stops after 50 frames. Level 37 keeps its speed.
         if (this.cache[1] > 0) {
            if (this.level == 35) {
               this.cache[1] -= 2;
            }

            int nextSegment = this.segOffset + 1;
            this.velocity2.set(GameStage.getSegmentPoint(nextSegment, this.angle)).subtract(this.pos).normalize2();
            this.velocity2.z = 0;
            this.speed = MathUtil.percentOf(GameStage.player.speed, this.cache[1]);
         } else {
            this.cache[1] = 0;
            this.velocity2.set(0, 0, 0);
            this.speed = 0;
         }

         if (this.speed != 0) {
            // `applyAvoidance` runs with `onTrack` cleared, and the old value is restored at once
            // so the falling code below still sees it.
            boolean wasOnTrack = this.onTrack;
            this.onTrack = false;
            this.applyAvoidance();
            this.onTrack = wasOnTrack;
            if (!this.onTrack) {
               GameStage.clampObjectHeight(this);
            }
         }
         break;
      case 36:
      case 38:
         break;
      default:
         return;
      }

      // A level 35 to 38 object with no bars left (picked up on an earlier frame) is hidden and
      // reset here.
      if (this.bars == 0) {
         this.model.visible = false;
         this.reset();
         return;
      }

      if (this.onTrack) {
         // Falls 4.0 per frame until it reaches the road, where it lands and `altitude` is counted
         // in 4.0 steps.
         this.pos.z -= 262144;
         int groundZ = GameStage.trackPoints[this.trackIndex % GameStage.segmentCount][0].z;
         if (this.pos.z < groundZ) {
            this.pos.z = groundZ;
            this.onTrack = false;
            this.altitude = 0;
         } else {
            this.altitude = (this.pos.z - groundZ) / 262144;
         }

         if (!this.onTrack) {
            GameStage.clampObjectHeight(this);
         }
      }

      // Pickup needs the object near the viewer (`power` at most 1) and within the level's
      // distance of the player. It sends the level's value to the player and zeroes the bars, so
      // the next tick removes it.
      if (this.power <= 1 && this.pos.distance2D(GameStage.player.pos) < GameStage.spriteCoords[this.level][1]) {
         GameStage.player.onEvent(this.level, GameStage.spriteCoords[this.level][0]);
         this.model.animState = 1;
         this.model.update();
         this.bars = 0;
      }
   }

   /**
    * Starts the 20-frame retreat once; it returns at once when already in stage 3.
    * `momAlsoFleeing` picks event 3 and spreads the side escorts by `sharedStep` = 800000 / 20 =
    * 40000 per frame, 800000 in all. `instant` drops to the road height offset of 0 instead of
    * climbing. Otherwise the event is 2. All escorts are disarmed.
    */
   private void startRetreat(boolean momAlsoFleeing, boolean instant) {
      if (this.stage != 3) {
         this.stage = 3;
         this.stageTimer = 20;
         if (momAlsoFleeing) {
            if (instant) {
               this.cache[7] = 0;
               this.onTrack = true;
            } else {
               this.isLanding = true;
            }

            this.cache[1] = 100;
            this.cache[3] = 3;
            sharedStep = 800000 / this.stageTimer;
         } else {
            this.isLanding = true;
            this.cache[1] = 100;
            this.cache[3] = 2;
         }

         for(int i = 0; i < this.escorts.length; ++i) {
            this.escorts[i].releaseWeapons();
         }

      }
   }

   /**
    * Subtracts `amount` from the bars of an active ship. A hit it survives plays the wing overlay.
    * A fatal one plays the tail overlay, hides the shadow and reports to the formation: levels 20
    * and 21 weaken the parent, the level-19 escort makes the parent retreat at once, and the
    * level-18 ship retires escort 3 and retreats.
    */
   public void takeDamage(int amount) {
      if (this.active) {
         this.bars -= amount;
         if (this.bars > 0) {
            if (this.wingModel != null) {
               this.wingModel.visible = true;
               this.wingModel.setAnimation(0);
               this.wingModel.update();
            }
         } else {
            if (this.tailModel != null) {
               this.tailModel.visible = true;
               this.tailModel.setAnimation(0);
               this.tailModel.update();
            }

            this.hideShadow();
            if (this.level == 21) {
               this.model.animState = 2;
               this.stage = 3;
               this.parent.breakFormation();
            } else if (this.level == 20) {
               this.model.animState = 2;
               this.stage = 3;
               this.parent.breakFormation();
               int projState;
               if ((projState = this.projectiles[0].state) == 1 || projState == 2) {
                  this.projectiles[0].state = -1;
               }
            } else if (this.level == 19) {
               this.parent.model.animState = 0;
               this.stage = 3;
               this.parent.breakFormation();
               this.parent.startRetreat(true, true);
            } else if (this.level == 18) {
               this.model.animState = 0;
               this.escorts[3].stage = 3;
               this.breakFormation();
               this.startRetreat(true, true);
            } else {
               this.model.visible = false;
            }
         }
      }
   }

   /**
    * Picks the depth frame: the index of the first `segmentIndices` entry larger than `depth`, or
    * the array length if none is. Example: entries {10, 20, 30} and depth 15 give 1, depth 35
    * gives 3. Then `altitude` is added, plus a level-18 offset with a floor of 0, and the result
    * is clamped to the last sprite frame.
    */
   public void setPhase(int depth) {
      if (this.model != null && this.model.visible) {
         int frame = this.model.currentFrame();
         this.power = GameStage.segmentIndices.length;

         for(int i = 0; i < GameStage.segmentIndices.length; ++i) {
            if (depth < GameStage.segmentIndices[i]) {
               this.power = i;
               break;
            }
         }

         this.power += this.altitude;
         if (this.level == 18) {
            this.power += Actor.powerOffsets[this.level];
            if (this.power < 0) {
               this.power = 0;
            }
         }

         if (this.power >= this.model.frameCount()) {
            this.power = this.model.frameCount() - 1;
         }

         if (this.model.visible) {
            Actor.applyTrackAt(this.model, this.power, frame);
         }
      }
   }

   /**
    * Steers toward the next segment at lateral offset `angle` at the player-relative speed. On the
    * track the height offset `cache[7]` is removed for the move and added back after, so that
    * steering sees road height. Off the track the ship starts at ground level and its height is
    * then chosen again.
    */
   private void moveAlongPath() {
      int startZ = this.pos.z;
      int groundZ = GameStage.trackPoints[this.trackIndex % GameStage.segmentCount][0].z;
      if (this.onTrack) {
         this.pos.z -= this.cache[7];
      } else {
         this.pos.z = groundZ;
      }

      int nextSegment = this.segOffset + 1;
      this.velocity2.set(GameStage.getSegmentPoint(nextSegment, this.angle)).subtract(this.pos).normalize2();
      this.velocity2.z = 0;
      this.speed = MathUtil.percentOf(GameStage.player.speed, this.cache[1]);
      this.applyAvoidance();
      if (this.onTrack) {
         this.pos.z += this.cache[7];
      } else {
         if (this.isLanding) {
            this.pos.z = startZ;
            return;
         }

         // Level 6 holds `cache[7]` above the player. Other levels ease toward ground plus offset
         // by 19660 per frame, stopping within 39320. Example: 100000 above the target, it steps
         // down 19660 per frame.
         if (this.level == 6) {
            this.pos.z = GameStage.player.pos.z + this.cache[7];
         } else {
            this.pos.z = startZ;
            int targetZ = groundZ + this.cache[7];
            if (Math.abs(this.pos.z - targetZ) <= 39320) {
               return;
            }

            int step = 19660;
            if (this.pos.z > targetZ) {
               step = -19660;
            }

            this.pos.z += step;
         }
      }

   }

   /**
    * Places an escort by its slot code relative to the parent: 2 sits 200000 below it, and 0 is
    * raised 400000 and shifted 20 times the unit vector toward the player. For −1 and 1, a small
    * shift away from the player is followed by opposite perpendicular offsets of length 2350000 +
    * `sharedAccum`, and the sprite facing is set to match.
    */
   private void followParent() {
      this.pos.set(this.parent.pos);
      if (this.cache[8] == 2) {
         this.pos.add(0, 0, -200000);
      } else {
         if (this.cache[8] == 0) {
            this.scratch.set(GameStage.player.pos);
            this.scratch.subtract(this.parent.pos);
            this.scratch.z = 0;
            this.scratch.normalize2();
            this.pos.add((this.scratch.x << 1) * 10, (this.scratch.y << 1) * 10, 400000);
         } else {
            this.scratch.set(this.parent.pos);
            this.scratch.subtract(GameStage.player.pos);
            this.scratch.z = 0;
            this.scratch.normalize2();
            this.pos.add(this.scratch.x * 10, this.scratch.y * 10, 400000);
            this.scratch.scale(2350000 + sharedAccum);
            if (this.cache[8] == -1) {
               this.pos.add(this.scratch.y, -this.scratch.x, 0);
               this.model.facing = 1;
               this.shadowModel.facing = 1;
            } else if (this.cache[8] == 1) {
               this.pos.add(-this.scratch.y, this.scratch.x, 0);
               this.model.facing = 0;
               this.shadowModel.facing = 0;
            }

         }
      }
   }

   /**
    * Runs on the parent whenever an escort dies. The next attacker's first-shot delay and the
    * hazard interval each shrink by 2 frames, and every escort's reload interval shrinks by 1, so
    * the survivors fire faster. Example: `fireDelay` 40 becomes 38.
    */
   private void breakFormation() {
      this.cache[8] -= 2;
      this.fireDelay -= 2;

      for(int i = 0; i < this.escorts.length; ++i) {
         this.escorts[i].cache[1]--;
      }

      GameStage.raceScene.addEffect(this.pos, 0, 45, this.trackIndex, (byte) 37);
   }

   public final void hideShadow() {
      if (this.shadowModel != null) {
         this.shadowModel.visible = false;
      }

   }

   /**
    * Leaves `level` to the superclass; `update()` uses `level` to choose the setup.
    */
   public EscortShip() {
      super((byte)2);
      this.launched = false;
      this.hidden = false;
      this.onTrack = false;
      this.isActive = false;
   }

   public EscortShip(byte level) {
      super((byte)2);
      this.launched = false;
      this.hidden = false;
      this.onTrack = false;
      this.level = level;
      this.isActive = false;
   }

   /**
    * Empty here. `stop()` calls it for levels 16 and 17 with the level's first short value and 0.
    */
   public void onPositioned(int speedScale, int variation) {
   }

   /**
    * Builds the body sprite once from `modelId`, skipped when it exists or the id is −1. The three
    * overlays are built together only when there is no shadow and `shadowId` is not −1, so the
    * wing and tail ids are ignored without a shadow id. Any overlays start hidden until a stun or
    * a hit shows them.
    */
   public final void createModels(int shadowId, int wingId, int tailId) {
      if (this.model == null && this.modelId != -1) {
         this.model = new Sprite(this.modelId);
         this.model.animState = 0;
         this.model.setAnimation(0);
         this.model.update();
         this.model.visible = true;
      }

      if (this.shadowModel == null && shadowId != -1) {
         this.shadowModel = new Sprite(shadowId);
         this.wingModel = new Sprite(wingId);
         this.tailModel = new Sprite(tailId);
      }

      if (this.shadowModel != null) {
         this.shadowModel.visible = false;
         this.wingModel.visible = false;
         this.tailModel.visible = false;
      }

   }
}
