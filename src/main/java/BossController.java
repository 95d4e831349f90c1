public final class BossController extends EscortShip {

   private int maxEnergy = 10;
   private int energy;
   private int shieldTimer;
   private static int[] intervals;
   public static final int stageCount = (intervals = new int[]{196608, 229376, 245760, 262144, 366940}).length;

   public static byte[] stageWeights;
   public static int lastSelection;
   public static int[][] stageRanges;

   public static int[] thresholds;
   public static int[] speeds;
   private static int[] baseSpeeds = new int[]{6000, 3000, 2000, 1000, 500};
   private static int defaultScale = 52428;
   private static int finalScale = 52428;

   static {
      int[] offsets = new int[]{0, -8, -6, -5, -4, -3, -2, -1, 0};
   }

   private static int[] scaleTable = new int[] {
                   defaultScale, defaultScale, defaultScale, defaultScale, finalScale
   };

   public static int scaleByProgress(int baseScale) {
      if (GameStage.level < 14) {
         int totalByLevel = GameStage.levelThresholds[GameStage.level - 1];
         int elapsedByLevel = GameStage.exp;
         if (GameStage.level > 1) {
            totalByLevel = GameStage.levelThresholds[GameStage.level - 1] - GameStage.levelThresholds[GameStage.level - 2];
            elapsedByLevel = GameStage.exp - GameStage.levelThresholds[GameStage.level - 2];
         }

         return elapsedByLevel * baseScale / totalByLevel;
      } else {
         return baseScale;
      }
   }

   public BossController(byte level) {
      super(level);
      this.level = level;
      this.phase = 0;
      this.maxDistance = 196608;
      this.active = true;
   }

   int phase;
   int  steer;
   boolean flipped;
   public final void moveAlongPath() {
      if (GameStage.lapTimerA > 0) {
         this.stage = 3;
      }

      if (this.hitDelay-- == 0) {
         this.hideShadow();
      }

      switch(this.stage) {
         case 0:
            if (this.cache[3] == 0) {
               this.cache[3] = GameStage.player.angle < 0 ? '\u0001' : -1;
            }

            applyStep(this.cache[8]);
            if (this.power == this.stats[0]) {
               this.stage = 2;
               this.cache[1] = this.stats[2];
               this.stageTimer = this.stats[4];
            }
            return;
         case 1:
            followParent();
            applyStep(this.cache[8]);
            if (this.steer > 0) {
               --this.steer;
            }

            if (this.steer < 0) {
               ++this.steer;
            }

            GameStage.spriteSheet[this.sheetIndex].extend(this.pos);
            if (--this.stageTimer <= 0) {
               this.stage = 2;
               this.stageTimer = this.stats[4];
            }

            if (this.power == this.stats[7]) {
               this.stage = 3;
               this.cache[1] = this.stats[8];
               return;
            }
            break;
         case 2:
            followParent();
            applyStep(this.cache[8]);
            if (this.steer > 0) {
               --this.steer;
            }

            if (this.steer < 0) {
               ++this.steer;
            }

            if (this.power == this.stats[7]) {
               this.stage = 3;
               this.cache[1] = this.stats[8];
            } else if (this.hitDelay <= 0 && --this.stageTimer <= 0) {
               this.stage = 1;
               this.stageTimer = this.stats[3];
               if (++GameStage.cameraPos == GameStage.spriteSheet.length) {
                  GameStage.cameraPos = 0;
               }

               this.sheetIndex = GameStage.cameraPos;
               GameStage.spriteSheet[this.sheetIndex].start(this.pos);
               GameStage.spriteSheet[this.sheetIndex].setPreset(this.variant);
               RoadRaceScene.registerObject(GameStage.spriteSheet[this.sheetIndex]);
            }
            return;
         case 3:
            applyStep(this.cache[8]);
            // fast bosses leave at the end of the track, slow ones once the player has passed them
            if (this.cache[1] > 100) {
               if (this.power >= GameStage.segmentIndices.length - 1) {
                  this.stage = 4;
                  super.model.visible = false;
                  this.cached = false;
               }
               return;
            }

            if (this.segOffset < ((Actor) GameStage.player).trackIndex) {
               this.stage = 4;
               super.model.visible = false;
               this.cached = false;
            }
            return;
      }
   }

   private void followParent() {
      if (this.turnTimer > 0 && --this.turnTimer <= 0) {
         this.turnTimer = this.stats[9];
         int[] cache = this.cache;
         cache[3] = -cache[3];
         int target = this.cache[3] * CodecUtil.randomRange(this.stats[5], this.stats[6]);
         this.steer = 10 * this.cache[3];
         this.cache[8] = target;
      }

   }

   private void applyStep(int steer) {
      int lookahead = this.segOffset + 2;
      int savedZ = velocity2.z;
      velocity2.set(GameStage.getSegmentPoint(lookahead, steer)).subtract(this.pos).normalize2();
      velocity2.z = savedZ;
      this.speed = MathUtil.percentOf(GameStage.player.speed, this.cache[1]);
   }

   public final void tick() {
      tickState();
      this.energy += 20;
      if (this.energy > this.maxEnergy) {
         this.energy = this.maxEnergy;
      }

   }

   private void tickState() {
      if (this.isActive) {
         moveAlongPath();
      }

      applyAvoidance();
   }

   public final void clearCache() {
      super.clearCache();
   }

   public final void setPhase(int position) {
      int index = 0;
      int flag = 0;
      int currentFrame = super.model.currentFrame();
      int maxTilt = 3;
      if (this.isActive) {
         int facing = this.flipped ? 1 : 0;
         super.model.facing = (byte) facing;
         this.power = GameStage.segmentIndices.length;

         for(int pass = 0; pass < GameStage.segmentIndices.length; ++pass) {
            if (position < GameStage.segmentIndices[pass]) {
               this.power = pass;
               break;
            }

            index += stageWeights[pass];
         }

         if (0 < stageRanges[this.power][0]) {
            flag = flag + 1;
         }

         if (this.bars <= 0) {
            if (!this.tailModel.visible && !super.model.visible) {
               this.reset();
            }
         } else if (this.power < 1 && this.pos.distance3D(GameStage.player.pos) < 750L) {
            GameStage.player.takeDamage(GameStage.spriteShorts[this.level][1]);
         }

         applyTrack(this.shadowModel);
      } else {
         if (GameStage.cooldown > 0 || GameStage.lapTimerA > 0) {
            super.model.update();
            return;
         }

         maxTilt = 5;
         if (GameStage.reloadTimer > 0) {
            flag = flag + 1;
         }

         if (GameStage.playerShieldTimer > 0) {
            flag = flag + 2;
         }

         if (this.bars > 0) {
            if (--this.shieldTimer == 0) {
               this.wingModel.visible = false;
            }

         }
      }

      int steerValue;
      if ((steerValue = this.steer) != 0) {
         super.model.tilt = (byte)Math.abs(steerValue / 2);
         if (super.model.tilt > maxTilt) {
            super.model.tilt = (byte)maxTilt;
         }

         super.model.facing = steerValue < 0 ? (byte) 1 : (byte) 0;
      } else {
         super.model.tilt = 0;
      }

      Actor.applyTrackAt(super.model, flag + index, currentFrame);
   }

   public final void breakFormation() {
      this.index = stageCount - 1;

      for(int i = 0; i < stageCount; ++i) {
         if (this.speed <= thresholds[i]) {
            this.index = i;
            break;
         }
      }

      this.formationSlot = speeds[this.index];
      this.rotation = scaleTable[this.index];
   }

   public final void stun(int frames) {
      this.hitDelay = frames;
      if (this.shadowModel != null) {
         this.shadowModel.visible = true;
         if (this.level == 1) {
            this.shadowModel.setAnimation(0);
            this.shadowModel.update();
         } else {
            this.shadowModel.visible = true;
            this.shadowModel.setAnimation(0);
            this.shadowModel.update();
            this.applyTrack(this.shadowModel);
            if (this.stage == 1) {
               this.stage = 2;
               this.stageTimer = 2;
            }

         }
      }
   }

   public final boolean tryHit(int v) {
      if (this.bars <= 0) {
         return false;
      } else {
         if (this.shieldTimer <= 0) {
            this.wingModel.visible = true;
            this.wingModel.setAnimation(1);
            this.wingModel.update();
            this.wingModel.offsetX = 0;
            this.wingModel.offsetY = 0;
            GameStage.queueSound(5);
         }

         this.shieldTimer = 4;
         this.takeDamage(v);
         return true;
      }
   }

   public final void onPositioned(int health, int maxEnergy) {
      this.maxBars = health;
      this.bars = health;
      this.maxEnergy = maxEnergy << 10;
      this.energy = maxEnergy << 10;
   }

   public final void releaseWeapons() {
      if (this.bars <= 0) {
         return;
      }
      this.energy = 0;
      this.bars = 0;
      super.model.visible = false;
      this.wingModel.visible = true;
      this.wingModel.setAnimation(2);
      this.wingModel.update();
      GameStage.queueSound(5);
      RoadRaceScene.startRaceEvent(2);
   }

   public final void takeDamage(int amount) {
      if (this.bars <= 0) {
         return;
      }
      if (this.isActive || !GameStage.immortal && GameStage.playerShieldTimer < 0) {
         int r = amount;
         if (this.level == 1) {
            r = amount * 10 / MenuScreen.levelDelay;
         }

         int effective;
         if (this.energy >> 10 > r) {
            this.energy -= r << 10;
         } else {
            effective = r - (this.energy >> 10);
            this.energy = 0;
            this.bars -= effective;
         }
      }
      if (this.isActive) {
         if (this.bars <= 0) {
            this.tailModel.visible = true;
            this.tailModel.setAnimation(0);
            this.tailModel.update();
            this.applyTrack(this.tailModel);
            ++GameStage.bonusTargetsDestroyed;
            super.model.visible = false;
            this.hideShadow();
            this.stage = 3;
            this.cache[1] = 0;
            GameStage.raceScene.addEffect(this.pos, this.cache[8], 90, super.trackIndex, (byte) 35);
            RoadRaceScene.addScore(GameStage.spriteShorts[this.level][2], 0);
            GameStage.queueSound(12);
         } else {
            this.frames = 8;
            this.wingModel.visible = true;
            this.wingModel.setAnimation(0);
            this.wingModel.update();
            this.applyTrack(this.wingModel);
         }
      } else {
         BaseGame.vibrateIfEnabled();
         if (this.bars <= 0) {
            this.energy = 0;
            this.bars = 0;
            super.model.visible = false;
            this.wingModel.visible = true;
            this.wingModel.setAnimation(2);
            this.wingModel.update();
            RoadRaceScene.startRaceEvent(2);
            super.model.visible = false;
            return;
         }

         GameStage.playerDamaged = true;
         if (this.shieldTimer <= 0) {
            this.wingModel.visible = true;
            this.wingModel.setAnimation(0);
            this.wingModel.update();
            int off = CodecUtil.randomRange(-13, 13);
            int offsetY = CodecUtil.randomRange(-35, 0);
            this.wingModel.offsetX = off;
            this.wingModel.offsetY = offsetY;
            GameStage.queueSound(4);
         }

      }
   }

   public final int getEnergyBar(int width) {
      return this.energy * 118 / this.maxEnergy;
   }

   public final int getHealthBar(int width) {
      return this.bars * 118 / this.maxBars;
   }

   public final void onEvent(int event, int value) {
      switch(event) {
         case 35:
         case 37:
            this.bars += value;
            if (this.bars > this.maxBars) {
               this.bars = this.maxBars;
            }

            GameStage.hitFlashTimer = 20;
            this.tailModel.visible = true;
            this.tailModel.setAnimation(0);
            this.tailModel.update();
            GameStage.queueSound(6);
            return;
         case 36:
            this.tailModel.visible = true;
            this.tailModel.setAnimation(2);
            this.tailModel.update();
            if (GameStage.playerShieldTimer < 0) {
               GameStage.bossAlive = true;
               this.takeDamage(value);
            }
            break;
         case 38:
            RoadRaceScene.addScore(value, 1);
            this.tailModel.visible = true;
            this.tailModel.setAnimation(1);
            this.tailModel.update();
            GameStage.queueSound(6);
            return;
      }

   }

   public static void initTables(byte count, byte spacing) {
      thresholds = new int[stageCount];
      speeds = new int[stageCount];

      for(int i = 0; i < stageCount; ++i) {
         int stepT = (MathUtil.percentOf(intervals[i], 124) - intervals[i]) / GameStage.frameStep;
         thresholds[i] = intervals[i] + stepT * 0;
         int stepS = (MathUtil.percentOf(baseSpeeds[i], 148) - baseSpeeds[i]) / GameStage.frameStep;
         speeds[i] = baseSpeeds[i] + stepS * 0;
      }

   }
}
