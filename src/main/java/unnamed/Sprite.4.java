package unnamed;

public final class Sprite implements UiConstants {
   int kind;
   int index;
   int cooldownTicks;
   int flags;
   private int timer;
   int posX;
   int posY;
   int facing;
   long startTime;
   byte[] attributes;
   short[] counters;
   int[] values;
   private int delay;
   byte action;
   byte direction;
   int health;
   private int cooldown3;
   boolean selected;
   boolean blocked;
   private static int bestCost;
   static Sprite selectedUnit;
   static Sprite activeUnit;
   static Sprite buildingRef;
   static boolean flagged;
   private static int counter;
   static int tickCounter;
   static int alertFlags;
   private static long lastActionStamp;
   static int charge;
   private static int anchorX2;
   int cooldown2;
   int action2;
   int animFrame;
   private ClickRouter bestPath;
   private static int aiStage;
   private static short[][] commandBuffer = null;
   private static int drawFrame;
   private static int frameCounter;
   private static boolean arrived;
   int velX;
   int velY;
   private int bounceX;
   private int bounceY;
   boolean alive;

   final void applyState(byte newState) {
      // Loops so that an entry step can redirect to another state with `continue`. State 15 is
      // final: once entered, no later call leaves it.
      while (this.action != newState && this.action != 15) {
         Sprite activeSprite = null;
         if (GameEngine.activeIndex != -1) {
            activeSprite = LevelScreen.sprites[GameEngine.activeIndex];
         }

         leaving:
         switch (this.action) {
         case 10:
            this.alive = false;
            break;
         case 12:
            this.bounceY = 43690;
            this.bounceX = 43690;
            break;
         case 17:
            this.facing = 2;
            break;
         case 24:
            this.refreshCommand();
            this.trySetState((byte) 0);
            LevelScreen.scheduleTimer();
            break;
         case 28: {
            byte team = this.attributes[3];

            for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; ++i) {
               if (LevelScreen.activeFlags[i] == 1 && LevelScreen.sprites[i].attributes[3] == team && LevelScreen.sprites[i].index != this.index && LevelScreen.sprites[i].action == 28) {
                  // Leaving state 28 clears the team's faction flag only when no other active
                  // sprite of that team is still in state 28.
                  break leaving;
               }
            }

            this.setFactionFlag(team, false);
            break;
         }
         default:
            break;
         }

         this.action = newState;
         this.attributes[2] = 0;
         switch (this.action) {
         case 1:
            this.resetVelocity();
            if (GameEngine.phase != 14) {
               this.setOrderType(7);
            }

            if (this != GameEngine.playerUnit) {
               this.attributes[4] = 0;
               this.counters[0] = (short) GameEngine.randomBetween(120, 400);
               return;
            }

            this.scheduleTimer();
            return;
         case 2:
            if (LevelScreen.zoomed) {
               LevelScreen.setFollowTarget(GameEngine.activeIndex);
               return;
            }
            break;
         case 3:
            // Going back to idle is skipped while flag 0x8000 is set.
            if (GameEngine.elapsedTicks >= this.lastActionTime() && (this.flags & 0x8000) == 0) {
               newState = 0;
               continue;
            }

            this.attributes[9] = 0;
            bestCost = 0;
            if (this.attributes[5] == 1) {
               this.flags |= 1;
            }

            if (this.attributes[16] == 25 && this.attributes[12] == 1) {
               this.applyState((byte) 27);
            }

            if (this.attributes[16] == 18) {
               newState = 28;
               continue;
            }
            break;
         case 5: {
            int steps = 8;
            if (this.attributes[16] == 8) {
               steps = 12;
            }

            // This sets the countdown so that updateTimer runs the order once every 5 ticks,
            // `steps` times in all. For example, 8 steps gives (8+1)*5-1 = 44, so the order runs
            // at 40, 35, ... 5, and the state ends at 0. Twelve steps gives 64.
            this.cooldown3 = (steps + 1) * 5 - 1;
         }
         // State 5 falls through here and shares state 4's setup.
         case 4:
            if (this.attributes[16] != 27) {
               GameEngine.queueCommand(228, -1);
            }

            // Starts the charge at 5 whole units (5 << 16). processCommands fires once it reaches
            // 100.
            bestCost = 327680;
            this.attributes[9] = 0;
            if (GameEngine.elapsedTicks >= this.lastActionTime()) {
               this.applyState((byte) 0);
            }

            if (GameEngine.isAbilityType(this.attributes[16])) {
               GameEngine.setPhase(-1);
               return;
            }
            break;
         case 7:
            this.attributes[8] = 0;
            // Positions are 16.16 fixed point, so 7864320 is 120 pixels. This probes for ground up
            // to 119 pixels below the sprite.
            if (LevelScreen.traceLine(this.posX, this.posY, this.posX, this.posY + 7864320 - 65536, false, 0) == 0) {
               this.setOrderType(24);
               // Records the starting height of the fall. The charge in state 8 is measured from
               // it.
               anchorX2 = this.posY;
               charge = 0;
               // A second probe covers 120 to 240 pixels below. Clear space there as well marks
               // the fall as a long one in attributes[8].
               if (LevelScreen.traceLine(this.posX, this.posY + 7864320, this.posX, this.posY + 15728640, false, 0) == 0) {
                  this.attributes[8] = 1;
                  return;
               }
               break;
            }

            this.setOrderType(22);
            return;
         case 8:
            if (this.action2 == 25) {
               if (Math.abs(this.posY - anchorX2) > 7864320) {
                  int fallDistance = this.posY - anchorX2;
                  if (fallDistance > 34078720) {
                     fallDistance = 34078720;
                  }

                  // Maps the fall onto 0..30 over a 520-pixel range (34078720 = 520 << 16). For
                  // example, a 260-pixel fall gives 15. fallDistance * 30 stays inside int because
                  // fallDistance is capped at 520 pixels first.
                  charge = (int) (((long) (fallDistance * 30) << 16) / 34078720L) >> 16;
                  // A rise of more than 120 pixels makes fallDistance negative. This clamp raises
                  // the charge to 1 in that case.
                  if (charge <= 0) {
                     charge = 1;
                  }

                  if (charge > 30) {
                     charge = 30;
                  }
               } else {
                  charge = 0;
               }

               if (this.attributes[8] == 1) {
                  this.setOrderType(39);
                  GameEngine.setPhase(14);
                  return;
               }

               this.setOrderType(26);
               GameEngine.setPhase(15);
               return;
            }

            this.setOrderType(23);
            return;
         case 9:
            if (LevelScreen.zoomed) {
               LevelScreen.setFollowTarget(GameEngine.activeIndex);
            }

            this.values[2] = this.posY;
            if (this.attributes[7] == 0) {
               this.setOrderType(3);
            } else {
               this.setOrderType(10);
            }

            GameEngine.setPhase(1);
            return;
         case 10:
            this.alive = true;
            return;
         case 11:
            this.setOrderType(12);
            return;
         case 12:
            this.bounceY = 21845;
            this.bounceX = 13107;
            this.setOrderType(1);
            GameEngine.setPhase(13);
            this.values[2] = this.posY;
            return;
         case 13:
            this.alive = true;
            if (activeSprite != null) {
               // A kill is counted only when the two sprites are on different teams. The active
               // sprite's attributes[24] counter rises either way.
               if (isDifferent(this.attributes[3], activeSprite.attributes[3])) {
                  ++GameEngine.kills;
               }

               ++activeSprite.attributes[24];
            } else {
               ++GameEngine.deaths;
            }

            this.setOrderType(9);
            GameEngine.setPhase(-1);
            return;
         case 14:
            GameEngine.playSound(236);
            this.alive = true;
            if (activeSprite != null) {
               if (isDifferent(this.attributes[3], activeSprite.attributes[3])) {
                  ++GameEngine.kills;
               }

               ++activeSprite.attributes[24];
            } else {
               ++GameEngine.deaths;
            }

            this.setOrderType(27);
            this.facing = 6;
            this.resetVelocity();
            // 131072 is 2 pixels per tick downward.
            this.velY = 131072;
            GameEngine.setPhase(5);
            return;
         case 15:
            this.alive = true;
            this.cooldown2 = 5;
            this.flags &= ~0x40;
            this.setAnimState(0);
            this.facing = 2;
            this.castAbility(this.posX >> 16, this.posY >> 16, 14);
            this.values[9] = 0;
            // Trigger 63 fires before the team's unit count is decremented and trigger 67 after
            // it, so each sees a different count.
            LevelScreen.fireTrigger((short) 63, this);
            --GameEngine.unitCounts[this.attributes[3]];
            LevelScreen.fireTrigger((short) 67, this);
            return;
         case 16:
            this.attributes[10] = 1;
            return;
         case 17:
            this.setOrderType(7);
            this.facing = 6;
            GameEngine.hasAbility(3);
            return;
         case 18:
            ++GameEngine.elapsedTicks;
            this.decrementCount();
            this.setOrderType(56);
            GameEngine.setPhase(6);
            return;
         case 19:
            ++GameEngine.elapsedTicks;
            this.decrementCount();
            this.setOrderType(47);
            GameEngine.setPhase(6);
            return;
         case 20:
            if (GameEngine.playerUnit != null) {
               this.setFacing(GameEngine.playerUnit.attributes[5]);
            }

            this.setOrderType(14);
            // Sets a horizontal speed of 12 pixels per tick in the facing direction (786432 = 12
            // << 16).
            this.velX = this.attributes[5] * 786432;
            this.velY = 0;
            LevelScreen.spawnEffect((short) this.index, (byte) 0, (byte) 24, (byte) 1);
            this.attributes[13] = 1;
            return;
         case 21:
            this.setOrderType(72);
            return;
         case 22:
            this.setOrderType(78);
            return;
         case 23:
            this.setOrderType(49);
            this.velY = 0;
            // attributes[15] makes sure the cost is spent only once. A cost table entry of -1 is
            // never decremented.
            if (this.attributes[15] == 0) {
               this.attributes[15] = 1;
               if (GameEngine.costTable[this.attributes[3]][20] != -1) {
                  --GameEngine.costTable[this.attributes[3]][20];
                  GameEngine.spendCost(this, 20);
                  return;
               }
            }
            break;
         case 24:
            ++GameEngine.elapsedTicks;
            this.decrementCount();
            this.startTime = GameCanvas.elapsedTime();
            this.attributes[25]++;
            return;
         case 26:
            this.setOrderType(19);
            this.flags |= 0x40;
            break;
         case 27:
            this.setOrderType(53);
            return;
         case 28:
            this.setOrderType(79);
            return;
         default:
            break;
         }

         return;
      }
   }

   final void render(Canvas2 canvas) {
      // Converts the fixed-point position to whole pixels relative to the camera.
      int screenX = 0 + (this.posX >> 16) - LevelScreen.cameraX;
      int screenY = 0 + (this.posY >> 16) - LevelScreen.cameraY;
      // The low three bits of flags choose the draw transform. Bit 0 follows the facing set in
      // applyInput.
      int transform = this.flags & 7;
      Rasterizer rasterizer = GameEngine.overlays[this.cooldown2];
      if (this.action2 < 0) {
         return;
      }

      Rasterizer.cursorType = -1;
      if (this.kind == 1) {
         Rasterizer.cursorType = this.attributes[16];
      }

      if (this.kind == 1 && this.attributes[14] == 1 && (this.action == 1 || this.action == 2 || this.action == 10 || this.action == 3 || this.action == 9)) {
         GameEngine.overlays[1].drawIcon(162, screenX, screenY, transform);
      }

      rasterizer.drawSprite(this.action2, this.animFrame, screenX, screenY, transform);
      switch (this.action) {
      case 1:
      case 3:
      case 35:
         if ((GameEngine.phase != 9 || this.index == GameEngine.selectedIndex || GameEngine.lockSelection || GameEngine.selectedIndex == -1 || LevelScreen.sprites[GameEngine.selectedIndex].kind != 1 || LevelScreen.sprites[GameEngine.selectedIndex].values[9] <= 0)
               && GameEngine.getMode() != 4 && (!GameEngine.followCamera || LevelScreen.sprites[LevelScreen.followTarget] != this)) {
            if (GameEngine.viewType != 4) {
               this.showStatus(this.health, screenX, screenY - 34, false);
            } else {
               this.showStatus(1000, screenX, screenY - 34, false);
            }
         }

         switch (this.attributes[16]) {
         case 19:
            if (flagged) {
               // The marker is mirrored while tickCounter is -1.
               int mirrorFlag = tickCounter == -1 ? 1 : 0;
               GameEngine.overlays[4].drawIcon(1, LevelScreen.focusX - LevelScreen.cameraX, LevelScreen.focusY - LevelScreen.cameraY, mirrorFlag | 2);
            }
            break;
         case 22:
            break;
         case 23:
            if (flagged) {
               int mirrorFlag = tickCounter == -1 ? 1 : 0;
               int iconFrame = 1;
               if (this.canOccupy(LevelScreen.focusX << 16, LevelScreen.focusY << 16)) {
                  iconFrame = 4;
               }

               GameEngine.overlays[4].drawIcon(iconFrame, LevelScreen.focusX - LevelScreen.cameraX, LevelScreen.focusY - LevelScreen.cameraY, mirrorFlag);
            }
            break;
         case 29:
            if (flagged) {
               int mirrorFlag = tickCounter == -1 ? 1 : 0;
               GameEngine.overlays[4].drawIcon(1, LevelScreen.focusX - LevelScreen.cameraX, LevelScreen.focusY - LevelScreen.cameraY, mirrorFlag);
               break;
            }

            if (this.action != 3 && this.action != 35) {
               break;
            }

            this.drawOverlay(screenX, screenY);
            break;
         default:
            if (this.action != 3 && this.action != 35 && this.action != 5) {
               break;
            }

            this.drawOverlay(screenX, screenY);
            break;
         }
         break;
      case 4:
      case 5:
         switch (this.attributes[16]) {
         case -1:
         case 19:
         case 20:
         case 23:
         case 24:
            break;
         default:
            this.drawOverlay(screenX, screenY);
            break;
         }
         break;
      case 17:
         GameEngine.overlays[6].drawIcon(0, LevelScreen.focusX - LevelScreen.cameraX, LevelScreen.focusY - LevelScreen.cameraY, 0);
         break;
      case 25:
         this.showStatus(this.values[7] >> 16, screenX, screenY - 40, true);
         break;
      default:
         break;
      }

      // The marker is drawn only on even blink counts. It alternates between frames 69 and 68, 69
      // being shown for 5 of every 9 animTick values.
      if (((!GameEngine.followCamera || LevelScreen.sprites[LevelScreen.followTarget] != this) && this.kind == 1 && this.attributes[22] == 1 || this.kind == 1 && this.attributes[28] > 0) && (GameEngine.blinkCounter & 1) == 0) {
         int markerFrame = 68;
         if (GameEngine.animTick % 9 <= 4) {
            markerFrame = 69;
         }

         GameEngine.overlays[7].drawIcon(markerFrame, screenX, screenY - 65, 0);
         if (GameEngine.showHealth == 1 && this.attributes[28] <= 0) {
            GameEngine.drawEffect(164 + GameEngine.iconTable[GameEngine.levelIndex][2], screenX, screenY - 50, 33, this.getImageSet());
         }
      }
   }

   private void updateTimer() {
      if (GameEngine.paused) {
         return;
      }
      resetCooldown();
      // When the countdown ends, the state returns to 1 and the command is refreshed. The count is
      // consumed here only on the first tick or when animations are skipped.
      if (this.cooldown3 <= 0) {
         if (this.attributes[16] != -1 && GameEngine.costTable[this.attributes[3]][this.attributes[16]] != -1 && (GameEngine.elapsedTicks == 0 || LevelScreen.skipAnimations)) {
            this.decrementCount();
         }
         ++GameEngine.elapsedTicks;
         this.applyState((byte) 1);
         this.refreshCommand();
         return;
      }
      // Executes the order on every fifth tick of the countdown that applyState sets for state 5.
      if (this.cooldown3 % 5 == 0) {
         this.attributes[9] = 0;
         this.executeOrder(this.attributes[16]);
      }
      --this.cooldown3;
   }

   private void processCommands() {
      if (GameEngine.paused) {
         return;
      }
      if (this.attributes[9] == 0) {
         switch (this.attributes[16]) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 29:
            // Bit 0x20 of alertFlags fires the order at once. Without it, each call adds 5 units,
            // so from 0 it fires on the 20th call.
            boolean overrideFlag = (alertFlags & 32) != 0;
            if (!overrideFlag) {
               bestCost += 327680;
            }
            if (bestCost >> 16 < 100 && !overrideFlag) {
               break;
            }
            GameEngine.resetSelection();
            this.executeOrder(this.attributes[16]);
            this.applyState((byte) 0);
            break;
         case 5:
         case 6:
         case 9:
         case 12:
         case 16:
         case 17:
         case 19:
         case 23:
         case 24:
         case 28:
            if (this.attributes[2] == 0) {
               this.executeOrder(this.attributes[16]);
               if (this.attributes[16] == 23 && this.action != 16) {
                  this.applyState((byte) 3);
                  GameEngine.phase = 3;
                  LevelScreen.setViewMode(2);
                  flagged = true;
                  return;
               }
               if (this.attributes[12] == 1 && this.action != 16) {
                  if (GameEngine.elapsedTicks >= this.lastActionTime()) {
                     this.applyState((byte) 1);
                  } else {
                     this.applyState((byte) 3);
                  }
               }
               // Orders 19, 23 and 24 are one-shot, so the order slot is cleared after they run.
               if (this.attributes[16] == 19 || this.attributes[16] == 24 || this.attributes[16] == 23) {
                  this.attributes[16] = -1;
               }
            }
            break;
         case 10:
            this.applyState((byte) 18);
            break;
         case 11:
            this.applyState((byte) 22);
            break;
         case 14:
            this.applyState((byte) 21);
            break;
         case 15:
            LevelScreen.setStateIdle();
            this.applyState((byte) 24);
            break;
         case 21:
            this.applyState((byte) 25);
            this.values[7] = 1966080;
            this.setOrderType(82);
            this.decrementCount();
            break;
         case 22:
            this.applyState((byte) 19);
            break;
         default:
            break;
         }
      }
      if (this.attributes[9] == 1) {
         if (this.attributes[27] == 0) {
            switch (this.attributes[16]) {
            case 5:
            case 6:
               if (GameEngine.elapsedTicks < this.lastActionTime()) {
                  if (this.attributes[12] == 1) {
                     this.applyState((byte) 3);
                     break;
                  }
                  this.applyState((byte) 1);
                  this.applyState((byte) 33, (byte) -1);
               } else {
                  this.applyState((byte) 1);
               }
               break;
            default:
               break;
            }
         }
         // Counts down on every call while attributes[9] is 1. The switch above runs only when the
         // count is exactly 0.
         this.attributes[27]--;
      }
   }

   /**
    * Removes this sprite and any building reference, then reports the outcome: 0 on success, 2 on
    * failure. Sprites with flag 0x8000 stop right after the removals, so they set no outcome.
    */
   private void finish(boolean success) {
      LevelScreen.removeSprite(this.index);
      if (buildingRef != null) {
         if (GameEngine.playerUnit != null) {
            GameEngine.playerUnit.attributes[16] = -1;
         }
         LevelScreen.removeSprite(buildingRef.index);
         buildingRef = null;
      }
      if ((this.flags & 0x8000) != 0) {
         return;
      }
      if (this.direction == 5) {
         GameEngine.carriedObject = null;
         GameEngine.carryState = 0;
      }
      if (this.kind == 14 || this.kind == 31) {
         GameEngine.boardedObject = null;
         if (GameEngine.paused) {
            GameEngine.paused = false;
         }
      }
      if (GameEngine.playerUnit != null && !this.isDetached()) {
         GameEngine.playerUnit.applyState((byte) 1);
      }
      GameEngine.hasAbility(5);
      if (success) {
         GameEngine.outcome = 0;
      } else {
         GameEngine.outcome = 2;
      }
      LevelScreen.setViewMode(4);
   }

   private void applyInput() {
      if (this.index == GameEngine.activeIndex && (this.flags & 0x8000) == 0) {
         boolean aiming = false;
         boolean commanding = false;
         // aiming and commanding exclude each other, so they are equal only when both are false.
         // In that case input is dropped unless the game is paused with attributes[12] set.
         if (this.attributes[12] == 1 && GameEngine.phase == 3) {
            aiming = true;
         } else if (this == LevelScreen.spriteAt(LevelScreen.followTarget) && GameEngine.phase == 2 || GameEngine.phase == 5 && LevelScreen.skipAnimations) {
            this.attributes[9] = 0;
            commanding = true;
         }
         if (aiming == commanding && (!GameEngine.paused || this.attributes[12] != 1)) {
            alertFlags = 0;
            return;
         }
         // With no keys set, a walking sprite stops, and idle states count idle ticks.
         if (alertFlags == 0) {
            if (this.action == 2) {
               this.applyState((byte) 0);
               return;
            }
            if (this.action == 1 || this.action == 3) {
               GameEngine.idleTicks++;
            }
            return;
         }
         this.attributes[28] = 0;
         GameEngine.idleTicks = 0;
         boolean left = (alertFlags & 1) != 0;
         boolean right = (alertFlags & 2) != 0;
         boolean up = (alertFlags & 0x40) != 0;
         boolean down = (alertFlags & 0x80) != 0;
         boolean jumpRight = (alertFlags & 4) != 0;
         boolean jumpLeft = (alertFlags & 8) != 0;
         // opposing keys held together cancel each other out
         if (left && right || jumpRight && jumpLeft || up && down) {
            return;
         }
         // The fire bit starts state 4, or state 5 for orders 7 and 8. It is ignored for orders
         // 18, 20 and 25 and in states 27 and 28.
         if (!GameEngine.paused && (alertFlags & 0x10) != 0 && this.attributes[16] != 20 && this.attributes[16] != 25 && this.attributes[16] != 18 && this.action != 27 && this.action != 28) {
            alertFlags = 0;
            if (GameEngine.isAbilityType(this.attributes[16])) {
               GameEngine.resetSelection();
               GameEngine.setPhase(20);
            }
            if (this.attributes[16] != 7 && this.attributes[16] != 8) {
               this.applyState((byte) 4);
               return;
            }
            this.applyState((byte) 5);
            return;
         }
         if (!up && !down) {
            if (!jumpRight && !jumpLeft) {
               if (left || right) {
                  // Horizontal movement cancels any pending jump press.
                  alertFlags = alertFlags & ~4 & ~8;
                  switch (this.action) {
                  case 1:
                  case 2:
                  case 3: {
                     byte oldFacing = this.attributes[5];
                     this.setFacing(left ? -1 : 1);
                     // When only the facing changed, this call turns the sprite without taking a
                     // step.
                     if (oldFacing != this.attributes[5]) {
                        if (GameEngine.hasCompanion() && selectedUnit != null && selectedUnit.attributes[1] != -1) {
                           if (this.attributes[5] == 1) {
                              selectedUnit.setAnimState(selectedUnit.attributes[1]);
                              return;
                           }
                           selectedUnit.setAnimState(selectedUnit.attributes[0]);
                        }
                        return;
                     }
                     this.walk();
                     break;
                  }
                  case 23:
                     if (left) {
                        // Air control adds a quarter pixel per tick, capped at 4 pixels per tick
                        // either way.
                        this.velX -= 16384;
                        this.attributes[5] = -1;
                        this.flags &= ~1;
                        if (this.velX < -262144) {
                           this.velX = -262144;
                        }
                        break;
                     }
                     if (right) {
                        this.attributes[5] = 1;
                        this.flags |= 1;
                        this.velX += 16384;
                        if (this.velX > 262144) {
                           this.velX = 262144;
                        }
                     }
                     break;
                  case 27:
                  case 28:
                     this.walk();
                     break;
                  default:
                     break;
                  }
               }
            } else {
               // Jumping toward the facing side sets attributes[7] to 1, and jumping away from it
               // sets it to 0. State 9 then chooses the order from that value.
               if (this.attributes[5] == 1 && jumpRight || this.attributes[5] == -1 && jumpLeft) {
                  this.attributes[7] = 1;
               } else if (this.attributes[5] == 1 && jumpLeft || this.attributes[5] == -1 && jumpRight) {
                  this.attributes[7] = 0;
               }
               this.applyState((byte) 9);
               alertFlags = alertFlags & ~1 & ~2;
            }
         } else if (this.attributes[16] != 29 || !flagged) {
            switch (this.action) {
            case 1:
            case 3:
            case 5:
            case 24:
               if (!GameEngine.paused && GameEngine.hasAbility(this.attributes[16])) {
                  if (this.attributes[16] == 15) {
                     // Order 15 moves values[5] in quarter steps between 16384 and 65536. A step
                     // is allowed at most once every 9 frames.
                     if (up && this.values[5] < 49152 && GameEngine.frameNumber - this.values[8] > 8) {
                        this.values[5] += 16384;
                        this.values[8] = GameEngine.frameNumber;
                     }
                     if (down && this.values[5] > 16384 && GameEngine.frameNumber - this.values[8] > 8) {
                        this.values[5] -= 16384;
                        this.values[8] = GameEngine.frameNumber;
                     }
                     break;
                  }
                  // Other orders move values[5] in steps of 1092, about 60 steps across 0..65536,
                  // and clamp it to that range.
                  if (up && this.values[5] < 65536) {
                     this.values[5] += 1092;
                  }
                  if (down && this.values[5] > 0) {
                     this.values[5] -= 1092;
                  }
                  if (this.values[5] > 65536) {
                     this.values[5] = 65536;
                  }
                  if (this.values[5] < 0) {
                     this.values[5] = 0;
                  }
               }
               break;
            default:
               break;
            }
         }
         GameEngine.idleTicks = 0;
         return;
      }
   }

   static void clearAlertFlags() {
      alertFlags = 0;
   }

   /**
    * Left and right bits follow the held state and clear on release. The up and down bits are only
    * set here, and applyInput or clearAlertFlags clears them.
    */
   final void pollKeys() {
      if (GameEngine.inputLocked) {
         return;
      }
      if (GameCanvas.isKeyHeld(2052)) {
         alertFlags |= 1;
      } else {
         alertFlags &= ~1;
      }
      if (GameCanvas.isKeyHeld(8200)) {
         alertFlags |= 2;
      } else {
         alertFlags &= ~2;
      }
      if (GameCanvas.isKeyHeld(513)) {
         alertFlags |= 0x40;
      }
      if (GameCanvas.isKeyHeld(32770)) {
         alertFlags |= 0x80;
      }
      // A jump needs a fresh press. It is ignored in states 23 and 25 and when key 65536 is
      // pressed at the same moment.
      if (GameCanvas.wasKeyPressed(256) && this.action != 23 && this.action != 25 && !GameCanvas.wasKeyPressed(65536)) {
         alertFlags |= 4;
      }
      if (GameCanvas.wasKeyPressed(1024) && this.action != 23 && this.action != 25 && !GameCanvas.wasKeyPressed(65536)) {
         alertFlags |= 8;
      }
      if (GameCanvas.wasKeyPressed(4112) && !GameEngine.paused && this.attributes[16] != -1 && GameEngine.phase == 2) {
         // The fire press sets a different bit depending on context: 0x200 while a dialog is open,
         // 0x20 in states 24 and 25, and 0x10 otherwise.
         if (GameEngine.dialog != null && !GameEngine.dialogDismissed) {
            alertFlags |= 0x200;
         } else if (this.action != 24 && this.action != 25) {
            alertFlags |= 0x10;
         } else {
            alertFlags |= 0x20;
         }
      }
      if (GameCanvas.wasKeyPressed(262144) && this.action == 3 && GameEngine.canCycleTarget(this.attributes[16])) {
         GameEngine.targetSlot++;
         if (GameEngine.playerUnit != null) {
            GameEngine.playerUnit.attributes[31] = 40;
         }
         // The target slot cycles from 1 to 5.
         if (GameEngine.targetSlot > 5) {
            GameEngine.targetSlot = 1;
         }
      }
   }

   private void walk() {
      // The base step is 2 pixels in the facing direction. It doubles to 4 in state 24 when
      // values[5] is at least half of its range.
      int step = 131072 * this.attributes[5];
      if (this.action == 24 && this.values[5] >= 32768) {
         step <<= 1;
      }
      int result;
      // On -1 the entry state changes the action, so the else-if below does not fire. moveTo still
      // applies the horizontal move alone, because tryMove updated only values[0].
      if ((result = this.tryMove(step, this.posX, this.posY)) == -1) {
         if (this.action == 24) {
            this.applyState((byte) 0);
            return;
         }
         if (this.attributes[14] == 0) {
            this.applyState((byte) 7);
         } else {
            this.applyState((byte) 23);
         }
      }
      if (result == 1) {
         if (this.action != 2 && this.action != 24) {
            this.applyState((byte) 2);
         }
         Sprite self = this;
         for (int i = 0; i < LevelScreen.spriteCount; i++) {
            if (LevelScreen.activeFlags[i] == 1 && LevelScreen.sprites[i].kind == 10 && self.collides(LevelScreen.sprites[i], self.posX, self.posY)) {
               self.doAction(LevelScreen.sprites[i], 0);
            }
         }
         if (this.animFrame == 0) {
            GameEngine.setPhase(-1);
         } else if (this.animFrame == 2) {
            GameEngine.setPhase(-1);
         }
      } else if (this.action == 2 || this.action == 3) {
         this.applyState((byte) 0);
      }
      // After a blocked step (result 0), values hold the start position, so the sprite stays in
      // place.
      this.moveTo(this.values[0], this.values[1]);
   }

   // Returns 1 when the step lands on ground, 0 when blocked, -1 when there is no ground below.
   private int tryMove(int stepX, int startX, int startY) {
      this.values[0] = startX;
      this.values[1] = startY;
      int targetX = this.values[0] + stepX;
      int targetY = this.values[1];
      int unit = 65536;
      if (this.canOccupy(targetX, targetY)) {
         for (int i = 0; i < 4; i++) {
            targetY -= unit;
            if (!this.canOccupy(targetX, targetY)) {
               this.values[0] = targetX;
               this.values[1] = targetY;
               // attributes[6] is 1 only when the climb was more than one pixel.
               if (i > 0) {
                  this.attributes[6] = 1;
               }
               return 1;
            }
         }
         return 0;
      }
      // Looks for ground up to 8 pixels below. attributes[6] is -1 when the slope keeps falling
      // past the next step.
      for (int i = 0; i < 8; i++) {
         if (this.canOccupy(targetX, targetY + unit)) {
            this.values[0] = targetX;
            this.values[1] = targetY;
            if (i > 0 && !this.canOccupy(targetX + stepX, targetY + (unit << 1))) {
               this.attributes[6] = -1;
            } else {
               this.attributes[6] = 0;
            }
            return 1;
         }
         targetY += unit;
      }
      this.values[0] = targetX;
      return -1;
   }

   /**
    * Returns true when the point collides with terrain or with a kind-29 unit. It always returns
    * false while flag 0x8000 is set.
    */
   final boolean canOccupy(int x, int y) {
      if ((this.flags & 0x8000) != 0) {
         return false;
      }
      boolean solid = this.collides(LevelScreen.terrain, x, y);
      boolean onPlatform = false;
      Sprite other;
      if (LevelScreen.platformCount != 0 && (other = this.findUnitAt(x, y)) != null && other.kind == 29) {
         onPlatform = true;
      }
      if (!solid && !onPlatform) {
         return false;
      }
      return true;
   }
}
