public final class Board {
   Actor[][] turrets;
   AnimationPlayer[][][] turretSprites;
   AnimationPlayer[][] turretBases;
   AnimationPlayer[] rangeSprites;
   public AnimationPlayer[] icons;
   Scroller[] towerTypes;
   Point[] spawnPoints;
   boolean[] targetDead;
   int[] targetTimers;
   int[] targetFacings;
   GameProgress rng;
   SpriteLayout level;
   GameWorld game;
   int activeCount;
   public int gold;
   public int wave;
   Actor[] enemies;
   boolean[] active;
   int spawnIndex;
   int[][] cooldowns;
   int[][] ammo;
   int cooldown;
   int currentSlot;
   int idleTicks;
   private boolean bonusSpawned;
   public boolean gameOver;
   Actor tempActor;
   private Point bestIndex;
   private Point bestPoint;
   private Point scratchVec;
   int spawnCounter;
   int spawnDelay;
   boolean paused;
   private Point moveVec;
   private Point targetVec;
   private Point shotVec;
   boolean hasTarget;
   int targetRow;
   int targetCol;


   Board(GameProgress rng, SpriteLayout level, GameWorld game) {
      this.rng = rng;
      this.level = level;
      this.game = game;
      this.moveVec = new Point();
      this.targetVec = new Point();
      this.shotVec = new Point();
      this.tempActor = new Actor();
      this.bonusSpawned = false;
      this.bestIndex = new Point();
      this.bestPoint = new Point();
      this.scratchVec = new Point();
   }

   /**
    * The first entry stands for the whole 4 x 3 x 4 table. Every entry is released and then
    * dropped.
    */
   final void releaseTurrets() {
      if(this.turretSprites != null && this.turretSprites[0][0][0] != null) {
         for(int type = 0; type < 4; ++type) {
            for(int variant = 0; variant < 3; ++variant) {
               for(int frame = 0; frame < 4; ++frame) {
                  this.turretSprites[type][variant][frame].release();
                  this.turretSprites[type][variant][frame] = null;
               }
            }
         }
      }

      this.turretSprites = null;
   }

   /**
    * Weighted pick: roll is reduced by each weight until it falls inside one. With weights 300 and
    * 200 and a roll of 450, kind 1 is chosen. Kinds the game already has still use up their share,
    * and if the roll passes every weight, nothing spawns.
    */
   final void fireAt(Point target) {
      int roll = GameProgress.randomIndex(1000);
      int[] counters = this.level.counters;
      int index = -1;
      if(counters[8] > 0 && !this.bonusSpawned && this.wave < 10) {
         index = 8;
         this.bonusSpawned = true;
      } else {
         // weighted pick among the available kinds
         for(int kind = 0; kind < 21; ++kind) {
            if(roll < counters[kind] && !this.game.isPowerUpActive(kind) && counters[kind] > 0) {
               index = kind;
               // Setting kind to 21 ends the loop.
               kind = 21;
            } else {
               roll -= counters[kind];
            }
         }
      }

      if(index >= 0) {
         if(index == 8) {
            this.bonusSpawned = true;
         }

         // The value 125 shifted left by 12 bits gives 512000.
         this.shotVec.set(0, 125 << 12);
         this.game.spawnPickup(index, target.x, target.y, this.shotVec.x, this.shotVec.y);
      }

   }

   /**
    * Modes: 0 steps each block down one stage and records the nearest hit for a bounce. 1 destroys
    * blocks outright and never bounces. 2 does the same as 1 but bounces only off cells 4, or
    * cells 6 while gold exceeds wave. Returns true if any other cell was hit.
    */
   public final boolean tryHitTargets(Actor actor, int mode) {
      boolean hit = false;
      int cellCount = this.level.cellCount;
      Actor splash = null;
      int bestDistance = Integer.MAX_VALUE;

      for(int row = 0; row < cellCount; ++row) {
         if(this.active[row]) {
            int[] frames = this.level.cellFrames[row];
            int[] durations = this.level.cellDurations[row];
            int variant = this.level.getRow(row);

            for(int col = 0; col < frames.length; ++col) {
               if(frames[col] != -1) {
                  // The velocity is copied before any reflection, so effects take the incoming
                  // direction.
                  this.moveVec.set(actor.vel);
                  if(actor.intersects(this.turrets[row][col])) {
                     if(mode == 0) {
                        // Squared distance from the actor to the cell centre. The smallest one
                        // picks the normal used for the bounce.
                        this.scratchVec.set(this.turrets[row][col].pos.x + (this.turrets[row][col].size.x >> 1) - actor.pos.x, this.turrets[row][col].pos.y + (this.turrets[row][col].size.y >> 1) - actor.pos.y);
                        int distance;
                        if((distance = this.scratchVec.dot(this.scratchVec)) < bestDistance) {
                           this.bestIndex.set(row, col);
                           bestDistance = distance;
                           this.bestPoint.set(actor.normal);
                        }
                     } else if(mode == 2 && (frames[col] == 4 || frames[col] == 6 && this.gold > this.wave)) {
                        this.scratchVec.set(this.turrets[row][col].pos.x + (this.turrets[row][col].size.x >> 1) - actor.pos.x, this.turrets[row][col].pos.y + (this.turrets[row][col].size.y >> 1) - actor.pos.y);
                        int distance;
                        if((distance = this.scratchVec.dot(this.scratchVec)) < bestDistance) {
                           this.bestIndex.set(row, col);
                           bestDistance = distance;
                           this.bestPoint.set(actor.normal);
                        }
                     }

                     // Cells 4, and cells 6 while gold exceeds wave, neither count as a hit nor
                     // reset the cooldown.
                     if(frames[col] != 4 && (frames[col] != 6 || this.gold <= this.wave)) {
                        hit = true;
                        this.idleTicks = 0;
                        this.cooldowns[row][col] = 80;
                     }

                     if(frames[col] != 4 && frames[col] != 5) {
                        this.game.spawnEffect(0, this.turrets[row][col].pos.x, this.turrets[row][col].pos.y, this.moveVec.x, this.moveVec.y);
                     }

                     // Stages are checked from 3 down to 0, so a cell moved from 0 to 1 is not
                     // handled again in the same pass.
                     if(frames[col] == 3) {
                        if(this.game.brickSoftenTimer != 0 && this.game.savedBrickStates[row][col] == 4) {
                           ++this.gold;
                        }

                        this.game.shakeTimer = 300;
                        frames[col] = -1;
                        this.game.addScore(100);
                        this.fireAt(this.turrets[row][col].pos);
                     }

                     if(frames[col] == 2) {
                        if(mode == 0) {
                           frames[col] = 3;
                           this.game.addScore(100);
                        } else if(mode == 1 || mode == 2) {
                           frames[col] = -1;
                           this.game.addScore(200);
                        }

                        this.fireAt(this.turrets[row][col].pos);
                     }

                     if(frames[col] == 1) {
                        if(mode == 0) {
                           frames[col] = 2;
                           this.game.addScore(100);
                        } else if(mode == 1 || mode == 2) {
                           frames[col] = -1;
                           this.game.addScore(300);
                        }

                        this.fireAt(this.turrets[row][col].pos);
                     }

                     if(frames[col] == 0) {
                        if(mode == 0) {
                           frames[col] = 1;
                           this.game.addScore(100);
                        } else if(mode == 1 || mode == 2) {
                           frames[col] = -1;
                           this.game.addScore(400);
                        }

                        this.fireAt(this.turrets[row][col].pos);
                     }

                     // Every cell cleared above reaches this check, so reordering these blocks
                     // changes the gold count. durations[col] must lie in 0 to 3.
                     if(frames[col] == -1) {
                        --this.gold;
                        this.ammo[row][col] = this.turretSprites[durations[col]][variant][3].getFrameDuration();
                     }

                     // When the last type 6 cell goes, launch flags and all remaining cells are
                     // cleared.
                     if(frames[col] == 6 && this.gold <= this.wave) {
                        this.game.addScore(100);
                        frames[col] = -1;
                        --this.activeCount;
                        if(this.activeCount == 0) {
                           this.clearLaunchFlags();
                           this.resetTargets();
                        }
                     }

                     // A splash in mode 1 never ends the game.
                     if(frames[col] == 4 && mode != 1) {
                        this.gameOver = true;
                     }

                     if(frames[col] == 5) {
                        this.game.spawnEffect(1, this.turrets[row][col].pos.x, this.turrets[row][col].pos.y, this.moveVec.x, this.moveVec.y);
                        // The cell is cleared before the recursive splash, so the chain cannot hit
                        // it again and the recursion ends.
                        frames[col] = -1;
                        --this.gold;
                        if(splash == null) {
                           splash = new Actor();
                        }

                        // blast area one and a half cells wide
                        splash.init(this.turrets[row][col].pos.x, this.turrets[row][col].pos.y, 0, 0, FixedMath.mul(this.turrets[row][col].size.x, FixedMath.fraction(3, 2)));
                        this.tryHitTargets(splash, 1);
                        this.game.addScore(20);
                     }
                  }
               }
            }
         }
      }

      // Only modes 0 and 2 record a candidate.
      if(bestDistance != Integer.MAX_VALUE) {
         // bounce off the closest block that was hit
         actor.normal.set(this.bestPoint);
         actor.reflect();
         actor.vel.x += GameProgress.randomDelta() << 12;
         actor.vel.y += GameProgress.randomDelta() << 12;
         // A zero component is replaced with 20480, which is 5 shifted left by 12, so neither axis
         // stays at zero.
         if(actor.vel.x == 0) {
            actor.vel.x = 20480;
         }

         if(actor.vel.y == 0) {
            actor.vel.y = 20480;
         }
      }

      return hit;
   }

   /**
    * Each scroller is applied in turn, and each one starts from the velocity left by the one
    * before.
    */
   public final void pushActor(Actor actor, int strength) {
      for(int index = 0; index < this.towerTypes.length; ++index) {
         Point force = this.towerTypes[index].step(actor.pos, actor.vel, actor.vel.length(), strength);
         actor.vel.set(force.x, force.y);
      }

   }

   /**
    * A cheap box test comes first, then squared distance against twice the radius squared. A match
    * snaps the actor to the point, stops it and stores its speed. Returns the first match, or -1
    * if none.
    */
   public final int findTargetIndex(Actor actor) {
      for(int index = 0; index < this.spawnPoints.length; ++index) {
         if(!this.targetDead[index] && this.targetTimers[index] <= 0 && actor.pos.x + actor.radius > this.spawnPoints[index].x - actor.radius && actor.pos.x - actor.radius < this.spawnPoints[index].x + actor.radius && actor.pos.y + actor.radius > this.spawnPoints[index].y - actor.radius && actor.pos.y - actor.radius < this.spawnPoints[index].y + actor.radius) {
            this.targetVec.set(actor.pos);
            this.targetVec.sub(this.spawnPoints[index]);
            if(this.targetVec.dot(this.targetVec) < FixedMath.mul(actor.radius + actor.radius, actor.radius + actor.radius)) {
               this.targetDead[index] = true;
               this.targetTimers[index] = 0;
               this.targetFacings[index] = actor.vel.length();
               actor.pos.set(this.spawnPoints[index].x, this.spawnPoints[index].y);
               actor.vel.set(0, 0);
               return index;
            }
         }
      }

      return -1;
   }

   public final void reviveTarget(Actor actor, int index) {
      // Phase of the timer within the icons[5] cycle, scaled to 0 to 255 and then shifted left by
      // 8. A duration of 40 and a timer of 10 give 64, then 16384.
      int angle = 256 * (this.targetTimers[index] % this.icons[5].getFrameDuration()) / this.icons[5].getFrameDuration() << 8;
      actor.vel.set(ImageCache.sin(angle), -ImageCache.cos(angle));
      // Speeds below 190 are raised to 190.
      if(this.targetFacings[index] < 190) {
         this.targetFacings[index] = 190;
      }

      actor.vel.setLength(this.targetFacings[index]);
      this.targetDead[index] = false;
      // The target stays ignored by findTargetIndex while its timer is positive.
      this.targetTimers[index] = 175;
   }

   /**
    * Toggles the row of each finished switch the actor overlaps. Deactivating needs turretSprites
    * loaded, and done and waves must be at least as long as enemies.
    */
   public final void toggleSwitch(Actor actor) {
      ImageTable[] waves = this.level.images;
      boolean[] done = this.level.done;

      for(int index = 0; index < this.enemies.length; ++index) {
         if(done[index] && actor.intersects(this.enemies[index])) {
            done[index] = false;
            this.spawnIndex = index;
            this.icons[3].seekFrame(0);
            this.currentSlot = waves[index].refId;
            if(this.active[this.currentSlot]) {
               this.active[this.currentSlot] = false;
               this.cooldown = this.turretSprites[0][0][0].getFrameDuration();
            } else {
               this.active[this.currentSlot] = true;
               this.cooldown = 0;
            }
         }
      }

   }

   /**
    * Clears every remaining cell and shows an effect. Gold is not changed.
    */
   final void resetTargets() {
      int cellCount = this.level.cellCount;

      for(int row = 0; row < cellCount; ++row) {
         int[] frames = this.level.cellFrames[row];

         for(int col = 0; col < frames.length; ++col) {
            if(frames[col] != -1) {
               frames[col] = -1;
               this.game.spawnEffect(0, this.turrets[row][col].pos.x, this.turrets[row][col].pos.y, 0, 0);
            }
         }
      }

   }

   final void clearLaunchFlags() {
      boolean[] done = this.level.done;

      for(int index = 0; index < done.length; ++index) {
         if(done[index]) {
            done[index] = false;
         }
      }

   }
}
