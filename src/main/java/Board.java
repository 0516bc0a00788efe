/**
 * Tracks a board of bricks whose kinds live per row in level.cellKinds and resolves what happens
 * when a moving Actor touches them. tryHitTargets steps bricks down or destroys them, adds score
 * through game, drops weighted pickups, chains blasts from type 5 cells by calling itself, counts
 * bricksLeft and gatesLeft, and bounces the actor off the nearest brick it touched. Switches turn
 * whole rows on or off, and only active rows take hits. Bumpers bend an actor's velocity in turn.
 * catchInPortal holds an actor still at a portal, and releaseFromPortal launches it again at an
 * angle taken from that portal's timer and the icons[5] animation length. The portal is then
 * ignored while its timer stays positive.
 */
public final class Board {
   Actor[][] bricks;
   AnimationPlayer[][][] brickSprites;
   AnimationPlayer[][] specialSprites;
   AnimationPlayer[] hitFlashSprites;
   public AnimationPlayer[] icons;
   Scroller[] bumpers;
   Point[] portals;
   boolean[] portalHolding;
   int[] portalTimers;
   int[] portalSpeeds;
   GameProgress progress;
   SpriteLayout level;
   GameWorld game;
   int gatesLeft;
   public int bricksLeft;
   public int gateThreshold;
   Actor[] switches;
   boolean[] active;
   int pressedSwitch;
   int[][] hitTimers;
   int[][] breakTimers;
   int fadeTime;
   int fadingRow;
   int idleTicks;
   private boolean bonusSpawned;
   public boolean steelHit;
   Actor tempActor;
   private Point bestIndex;
   private Point bestNormal;
   private Point scratchVec;
   int spawnCounter;
   int spawnDelay;
   boolean paused;
   private Point moveVec;
   private Point targetVec;
   private Point dropVelocity;
   boolean hasTarget;
   int targetRow;
   int targetCol;


   Board(GameProgress progress, SpriteLayout level, GameWorld game) {
      this.progress = progress;
      this.level = level;
      this.game = game;
      this.moveVec = new Point();
      this.targetVec = new Point();
      this.dropVelocity = new Point();
      this.tempActor = new Actor();
      this.bonusSpawned = false;
      this.bestIndex = new Point();
      this.bestNormal = new Point();
      this.scratchVec = new Point();
   }

   final void releaseBrickSprites() {
      // The [0][0][0] check skips the loop when the sprites were never loaded or were already
      // released. The loop expects all 4 x 3 x 4 slots to be filled.
      if(this.brickSprites != null && this.brickSprites[0][0][0] != null) {
         for(int type = 0; type < 4; ++type) {
            for(int variant = 0; variant < 3; ++variant) {
               for(int frame = 0; frame < 4; ++frame) {
                  this.brickSprites[type][variant][frame].release();
                  this.brickSprites[type][variant][frame] = null;
               }
            }
         }
      }

      this.brickSprites = null;
   }

   final void dropPickup(Point target) {
      // counters act as weights against this roll. If the weights of the pickups that can drop add
      // up to less than the top of the roll, some hits drop nothing.
      int roll = GameProgress.randomIndex(1000);
      int[] counters = this.level.counters;
      int index = -1;
      // Kind 8 takes priority over the weighted pick. It is given at most once per Board, and only
      // while gateThreshold is below 10.
      if(counters[8] > 0 && !this.bonusSpawned && this.gateThreshold < 10) {
         index = 8;
         this.bonusSpawned = true;
      } else {
         // weighted pick among the available kinds
         for(int kind = 0; kind < 21; ++kind) {
            // For example, with counters[0] = 300, counters[1] = 200 and roll = 450, kind 0 fails
            // and roll drops to 150, then 150 < 200 picks kind 1. A kind whose power-up is already
            // active still uses up its weight, so the roll moves past it.
            if(roll < counters[kind] && !this.game.isPowerUpActive(kind) && counters[kind] > 0) {
               index = kind;
               break;
            } else {
               roll -= counters[kind];
            }
         }
      }

      if(index >= 0) {
         if(index == 8) {
            this.bonusSpawned = true;
         }

         // Pickups fall at 125 px/s.
         this.dropVelocity.set(0, 125 << 12);
         this.game.spawnPickup(index, target.x, target.y, this.dropVelocity.x, this.dropVelocity.y);
      }

   }

   /**
    * Modes: 0 steps each block down one stage and records the nearest hit for a bounce. 1 destroys
    * blocks outright and never bounces. 2 does the same as 1 but bounces only off cells 4, or
    * cells 6 while bricksLeft exceeds gateThreshold. Returns true if any other cell was hit.
    */
   public final boolean tryHitTargets(Actor actor, int mode) {
      boolean hit = false;
      int cellCount = this.level.cellCount;
      Actor splash = null;
      // Integer.MAX_VALUE means no bounce candidate has been found yet.
      int bestDistance = Integer.MAX_VALUE;

      for(int row = 0; row < cellCount; ++row) {
         // Rows switched off by toggleSwitch take no hits at all.
         if(this.active[row]) {
            int[] cells = this.level.cellKinds[row];
            int[] colors = this.level.cellColors[row];
            int style = this.level.getStyle(row);

            for(int col = 0; col < cells.length; ++col) {
               if(cells[col] != -1) {
                  // The pre-bounce velocity is kept as the direction for the effects spawned
                  // below.
                  this.moveVec.set(actor.vel);
                  if(actor.intersects(this.bricks[row][col])) {
                     if(mode == 0) {
                        // This is the squared distance from the actor to the brick's centre. For a
                        // brick at (0, 0) of size (16, 8) and an actor at (4, 2), the vector is
                        // (4, 2) and the distance is 20. Only the nearest brick's normal is kept.
                        this.scratchVec.set(this.bricks[row][col].pos.x + (this.bricks[row][col].size.x >> 1) - actor.pos.x, this.bricks[row][col].pos.y + (this.bricks[row][col].size.y >> 1) - actor.pos.y);
                        int distance;
                        if((distance = this.scratchVec.dot(this.scratchVec)) < bestDistance) {
                           this.bestIndex.set(row, col);
                           bestDistance = distance;
                           this.bestNormal.set(actor.normal);
                        }
                     } else if(mode == 2 && (cells[col] == 4 || cells[col] == 6 && this.bricksLeft > this.gateThreshold)) {
                        this.scratchVec.set(this.bricks[row][col].pos.x + (this.bricks[row][col].size.x >> 1) - actor.pos.x, this.bricks[row][col].pos.y + (this.bricks[row][col].size.y >> 1) - actor.pos.y);
                        int distance;
                        if((distance = this.scratchVec.dot(this.scratchVec)) < bestDistance) {
                           this.bestIndex.set(row, col);
                           bestDistance = distance;
                           this.bestNormal.set(actor.normal);
                        }
                     }

                     // Cells 4, and cells 6 while bricksLeft exceeds gateThreshold, neither count as a hit nor
                     // reset the cooldown.
                     if(cells[col] != 4 && (cells[col] != 6 || this.bricksLeft <= this.gateThreshold)) {
                        hit = true;
                        this.idleTicks = 0;
                        this.hitTimers[row][col] = 80;
                     }

                     if(cells[col] != 4 && cells[col] != 5) {
                        this.game.spawnEffect(0, this.bricks[row][col].pos.x, this.bricks[row][col].pos.y, this.moveVec.x, this.moveVec.y);
                     }

                     // The checks run from 3 down to 0, so a cell stepped down by one block is not
                     // matched again in the same pass. Each hit lowers a cell by at most one
                     // stage.
                     if(cells[col] == 3) {
                        // Adding one here cancels the decrement below, so this cell leaves
                        // bricksLeft unchanged.
                        if(this.game.brickSoftenTimer != 0 && this.game.savedBrickStates[row][col] == 4) {
                           ++this.bricksLeft;
                        }

                        this.game.shakeTimer = 300;
                        cells[col] = -1;
                        this.game.addScore(100);
                        // A pickup can drop on every stage change, not only when a brick is
                        // destroyed.
                        this.dropPickup(this.bricks[row][col].pos);
                     }

                     if(cells[col] == 2) {
                        // In mode 0 each stage down scores 100. Modes 1 and 2 remove the brick at
                        // once, scoring 200, 300 or 400 depending on how many stages it had left.
                        if(mode == 0) {
                           cells[col] = 3;
                           this.game.addScore(100);
                        } else if(mode == 1 || mode == 2) {
                           cells[col] = -1;
                           this.game.addScore(200);
                        }

                        this.dropPickup(this.bricks[row][col].pos);
                     }

                     if(cells[col] == 1) {
                        if(mode == 0) {
                           cells[col] = 2;
                           this.game.addScore(100);
                        } else if(mode == 1 || mode == 2) {
                           cells[col] = -1;
                           this.game.addScore(300);
                        }

                        this.dropPickup(this.bricks[row][col].pos);
                     }

                     if(cells[col] == 0) {
                        if(mode == 0) {
                           cells[col] = 1;
                           this.game.addScore(100);
                        } else if(mode == 1 || mode == 2) {
                           cells[col] = -1;
                           this.game.addScore(400);
                        }

                        this.dropPickup(this.bricks[row][col].pos);
                     }

                     // Every cell cleared above reaches this check, so reordering these blocks
                     // changes the bricksLeft count. colors[col] must lie in 0 to 3.
                     if(cells[col] == -1) {
                        --this.bricksLeft;
                        // The break animation runs for the full length of the brick's fourth
                        // sprite for its colour and style.
                        this.breakTimers[row][col] = this.brickSprites[colors[col]][style][3].getTotalDuration();
                     }

                     // When the last type 6 cell goes, the switches and all remaining cells are
                     // cleared.
                     if(cells[col] == 6 && this.bricksLeft <= this.gateThreshold) {
                        this.game.addScore(100);
                        cells[col] = -1;
                        --this.gatesLeft;
                        if(this.gatesLeft == 0) {
                           this.clearSwitches();
                           this.clearRemainingCells();
                        }
                     }

                     // A splash (mode 1) never sets steelHit.
                     if(cells[col] == 4 && mode != 1) {
                        this.steelHit = true;
                     }

                     // The type 5 cell is cleared and counted here because the -1 check above has
                     // already run for it. Clearing it before the recursive call also keeps the
                     // blast from hitting the same cell again.
                     if(cells[col] == 5) {
                        this.game.spawnEffect(1, this.bricks[row][col].pos.x, this.bricks[row][col].pos.y, this.moveVec.x, this.moveVec.y);
                        cells[col] = -1;
                        --this.bricksLeft;
                        if(splash == null) {
                           splash = new Actor();
                        }

                        // blast area one and a half cells wide
                        splash.init(this.bricks[row][col].pos.x, this.bricks[row][col].pos.y, 0, 0, FixedMath.mul(this.bricks[row][col].size.x, FixedMath.fraction(3, 2)));
                        // The blast uses mode 1, so it never bounces, and its return value is
                        // ignored.
                        this.tryHitTargets(splash, 1);
                        this.game.addScore(20);
                     }
                  }
               }
            }
         }
      }

      if(bestDistance != Integer.MAX_VALUE) {
         // bounce off the closest block that was hit
         actor.normal.set(this.bestNormal);
         actor.reflect();
         // Random jitter is added after the reflection. A component left at zero is forced to
         // 20480, which is 5 << 12 in the same fixed-point scale as 125 << 12.
         actor.vel.x += GameProgress.randomDelta() << 12;
         actor.vel.y += GameProgress.randomDelta() << 12;
         if(actor.vel.x == 0) {
            actor.vel.x = 20480;
         }

         if(actor.vel.y == 0) {
            actor.vel.y = 20480;
         }
      }

      return hit;
   }

   public final void pushActor(Actor actor, int strength) {
      // Each bumper works on the velocity left by the one before it, so their order affects the
      // result.
      for(int index = 0; index < this.bumpers.length; ++index) {
         Point force = this.bumpers[index].step(actor.pos, actor.vel, actor.vel.length(), strength);
         actor.vel.set(force.x, force.y);
      }

   }

   public final int catchInPortal(Actor actor) {
      for(int index = 0; index < this.portals.length; ++index) {
         // A cheap box test runs first, and the exact circle test follows. A portal is skipped
         // while it holds an actor or while its timer is positive.
         if(!this.portalHolding[index] && this.portalTimers[index] <= 0 && actor.pos.x + actor.radius > this.portals[index].x - actor.radius && actor.pos.x - actor.radius < this.portals[index].x + actor.radius && actor.pos.y + actor.radius > this.portals[index].y - actor.radius && actor.pos.y - actor.radius < this.portals[index].y + actor.radius) {
            this.targetVec.set(actor.pos);
            this.targetVec.sub(this.portals[index]);
            // The actor is caught when its centre lies within two radii of the portal, comparing
            // squared values. For example, with radius 4 and distance 7, 49 < 64, so it is caught.
            // The first matching portal wins.
            if(this.targetVec.dot(this.targetVec) < FixedMath.mul(actor.radius + actor.radius, actor.radius + actor.radius)) {
               this.portalHolding[index] = true;
               this.portalTimers[index] = 0;
               this.portalSpeeds[index] = actor.vel.length();
               actor.pos.set(this.portals[index].x, this.portals[index].y);
               actor.vel.set(0, 0);
               return index;
            }
         }
      }

      return -1;
   }

   public final void releaseFromPortal(Actor actor, int index) {
      // Shifts bind looser than * and /, so this is (256 * elapsed / total) << 8. For example,
      // with total 1000 and timer 250, 256 * 250 / 1000 = 64, giving an angle of 16384.
      int angle = 256 * (this.portalTimers[index] % this.icons[5].getTotalDuration()) / this.icons[5].getTotalDuration() << 8;
      // An angle of 0 points the velocity toward negative y.
      actor.vel.set(ImageCache.sin(angle), -ImageCache.cos(angle));
      // A launch never goes slower than 190, even if the actor was caught slowly.
      if(this.portalSpeeds[index] < 190) {
         this.portalSpeeds[index] = 190;
      }

      actor.vel.setLength(this.portalSpeeds[index]);
      this.portalHolding[index] = false;
      // The portal stays ignored by catchInPortal while its timer is positive.
      this.portalTimers[index] = 175;
   }

   /**
    * Toggles the row of each present switch the actor overlaps. Deactivating needs brickSprites
    * loaded, and done and switchRecords must be at least as long as switches.
    */
   public final void toggleSwitch(Actor actor) {
      ImageTable[] switchRecords = this.level.images;
      boolean[] done = this.level.done;

      for(int index = 0; index < this.switches.length; ++index) {
         // done[index] marks a switch that is still live. Clearing it makes each press a one-time
         // toggle.
         if(done[index] && actor.intersects(this.switches[index])) {
            done[index] = false;
            this.pressedSwitch = index;
            this.icons[3].seekFrame(0);
            this.fadingRow = switchRecords[index].refId;
            if(this.active[this.fadingRow]) {
               this.active[this.fadingRow] = false;
               // Deactivating starts a fade as long as the brick animation. Reactivating shows the
               // row at once.
               this.fadeTime = this.brickSprites[0][0][0].getTotalDuration();
            } else {
               this.active[this.fadingRow] = true;
               this.fadeTime = 0;
            }
         }
      }

   }

   final void clearRemainingCells() {
      int cellCount = this.level.cellCount;

      // Every row is cleared, active or not. bricksLeft and score are not touched.
      for(int row = 0; row < cellCount; ++row) {
         int[] cells = this.level.cellKinds[row];

         for(int col = 0; col < cells.length; ++col) {
            if(cells[col] != -1) {
               cells[col] = -1;
               this.game.spawnEffect(0, this.bricks[row][col].pos.x, this.bricks[row][col].pos.y, 0, 0);
            }
         }
      }

   }

   final void clearSwitches() {
      boolean[] done = this.level.done;

      // Once done is cleared, toggleSwitch ignores every switch.
      for(int index = 0; index < done.length; ++index) {
         if(done[index]) {
            done[index] = false;
         }
      }

   }
}
