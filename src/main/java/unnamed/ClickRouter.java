/*
 * Turns screen taps into simulated key presses and releases on GameEngine.canvas. The key depends
 * on GameEngine.uiState and, in state 7, on GameEngine.phase. handleClick stores the tap in static
 * fields and tries the bottom soft-key strip first. It then hit-tests list slots, on-screen
 * widgets and the player's screen position. Widget tests call setFrame on a sprite sheet and read
 * the shared static Rasterizer.bounds, so each test must read bounds straight after its own
 * setFrame. mode selects the touch scheme; setMode clears every button on a change, and
 * updateButtons draws the buttons that checkTopBar tests.
 */
package unnamed;

final public class ClickRouter implements UiConstants {
	
    static boolean clickPending;
    static int clickCount;
    static int clickX;
    static int clickY;
    /**
     * Touch scheme: 1 lets taps hold the arrow keys 256 and 1024, 2 aims around the player, 0 is
     * plain steering; checkMenuButton also tests for 3; change it only through setMode.
     */
    static int mode;

	/**
	 * isPress true simulates a key press and false its release, so a tap reported on press and
	 * again on release first holds and then frees the same key.
	 */
	static void handleClick(int x, int y, boolean isPress) {
		clickPending = true;
		clickCount = 0;
		clickX = x;
		clickY = y;
		boolean handled = false;
		// bottom strip: left and right soft keys
		if (y >= 340 && y <= GameEngine.screenHeight) {
			int key = -1;
			if (x < 160) {
				key = 32;
			} else if (x > 480) {
				key = 64;
			}
			// A tap in the middle of the strip (x 160 to 480) is not consumed here and falls
			// through to the state switch.
			if (key != -1) {
				dispatchKey(key, isPress);
				handled = true;
			}
		}
		if (handled) {
			return;
		}
		switch (GameEngine.uiState) {
		case 4:
		case 5:
			// List 3 has no slot hit test: the upper half sends key 1 and the lower half key 2.
			if (GameEngine.listId == 3) {
				if (clickY < 180)
					dispatchKey(1, isPress);
				else
					dispatchKey(2, isPress);
				return;
			}
			int direction = -1;
			int center = 240;
			if (GameEngine.isWide(GameEngine.listId))
				center = 260;
			else if (GameEngine.listId == 4)
				if (GameEngine.isCompact())
					center -= GameEngine.slotSize(GameEngine.listId) >> 2;
				else
					center = 240;
			else
				center = 240;
			// top and bottom are the centres of the first and last visible slot; for example size
			// 40 and slotCount 5 give span 160, top 160 and bottom 320 around centre 240.
			int size = GameEngine.slotSize(GameEngine.listId);
			int span = size * (GameEngine.slotCount - 1);
			int top = center - span / 2;
			int bottom = top + GameEngine.slotSize(GameEngine.listId) * (GameEngine.slotCount - 1);
			// Compact lists widen the upper margin by half a slot; otherwise each side gets 30
			// pixels, and taps beyond them page with key 1 or 2.
			if (GameEngine.isCompact()) {
				top -= GameEngine.slotSize(GameEngine.listId) >> 1;
			} else {
				top -= 30;
				bottom += 30;
			}
			if (clickY < top)
				direction = 1;
			else if (clickY > bottom)
				direction = 2;
			if (direction != -1) {
				dispatchKey(direction, isPress);
				return;
			}
			// top is now the upper edge of the first slot, so dividing by size gives the slot:
			// with top 140 and size 40, a tap at y 215 gives offset 1.
			top = center - span / 2 - size / 2;
			if (clickY >= top && clickY < top + span + size) {
				int previous = GameEngine.selectedIndex;
				int offset = (clickY - top) / size;
				if (offset >= GameEngine.slotCount)
					offset = GameEngine.slotCount - 1;
				GameEngine.selectedIndex = GameEngine.firstIndex + offset;
				// Hidden entries under 0x6000 are not drawn, so the visible offset is shifted past
				// every hidden entry up to the target, counting those it passes on the way, and then
				// past any hidden run it lands on.
				if (GameEngine.listId != 15) {
					// skip entries flagged as hidden
					int skipped = 0;
					for (int idx = GameEngine.firstIndex; idx <= GameEngine.selectedIndex + skipped; idx++)
						if ((GameEngine.flags[idx] & 0x6000) != 0)
							skipped++;

					GameEngine.selectedIndex += skipped;
					while ((GameEngine.flags[GameEngine.selectedIndex] & 0x6000) != 0)
						GameEngine.selectedIndex++;
				}
				// A tap on the entry that is already selected sends key 4096 instead of only
				// moving the selection.
				if (GameEngine.selectedIndex == previous)
					dispatchKey(4096, isPress);
			}
			return;

		// Left half of the screen sends key 4, right half key 8.
		case 11:
			if (clickX < 320)
				dispatchKey(4, isPress);
			else
				dispatchKey(8, isPress);
			break;

		case 16:
			if (clickY < 180)
				dispatchKey(1, isPress);
			else
				dispatchKey(2, isPress);
			break;

		case 18:
			System.out.println("click in about");
			if (clickX < 320)
				dispatchKey(4, isPress);
			else
				dispatchKey(8, isPress);
			break;

		case 7:
			int tapX = clickX;
			switch (GameEngine.phase) {

			case 2:
			case 5:
				int tapY = clickY;
				int hitX = clickX;
				// The first widget that reports a hit consumes the tap, in this order.
				if (checkTopBar(tapX, tapY, isPress) || checkMenuButton(tapX, tapY, isPress)
						|| checkRightPanel(tapX, tapY, isPress) || checkLeftPanel(tapX, tapY, isPress))
					break;
				Sprite player = GameEngine.player;
				// Positions are 16.16 fixed point; the shift gives pixels and subtracting the
				// camera gives screen coordinates.
				int screenX = (GameEngine.player.posX >> 16) - LevelScreen.cameraX;
				int screenY = (GameEngine.player.posY >> 16) - LevelScreen.cameraY;
				// A 50x50 box centred 12 pixels above the player switches to mode 1 on release.
				if (GameEngine.hitTest(tapX, tapY, screenX - 25, screenY - 12 - 25, 50, 50)) {
					if (!isPress)
						setMode(1);
					break;
				}
				// The right-arrow box is offset 15 left and 30 up from the player, the left-arrow
				// box 15 right; bounds must be read before the next setFrame overwrites them.
				Rasterizer arrowWidget = GameEngine.spriteSheets[14];
				arrowWidget.setFrame(getRightArrowFrame(), 0, 0, 0);
				boolean rightHit = GameEngine.hitTest(hitX, tapY, (screenX - 15) + Rasterizer.bounds[0],
						(screenY - 30) + Rasterizer.bounds[1], Rasterizer.bounds[2]
								- Rasterizer.bounds[0], Rasterizer.bounds[3]
								- Rasterizer.bounds[1]);
				arrowWidget.setFrame(getLeftArrowFrame(), 0, 0, 0);
				boolean leftHit = GameEngine.hitTest(hitX, tapY, screenX + 15 + Rasterizer.bounds[0],
						(screenY - 30) + Rasterizer.bounds[1], Rasterizer.bounds[2]
								- Rasterizer.bounds[0], Rasterizer.bounds[3]
								- Rasterizer.bounds[1]);
				// In mode 1 an arrow tap holds 256 or 1024; a release anywhere else frees both and
				// returns to mode 0.
				if (mode == 1) {
					if (rightHit)
						dispatchKey(256, isPress);
					else if (leftHit)
						dispatchKey(1024, isPress);
					else if (!isPress) {
						dispatchKey(256, false);
						dispatchKey(1024, false);
						setMode(0);
					}
					break;
				}
				if (player.action == 3
						&& (player.attributes[16] == 1 || player.attributes[16] == 2
								|| player.attributes[16] == 3 || player.attributes[16] == 4 || player.attributes[16] == 12)) {
					// seek runs before getHeight; the box is 30 wide, starts 98 pixels above the
					// player and is getHeight() plus 30 tall.
					Engine.seek(GameEngine.gameTime);
					if (GameEngine.hitTest(hitX, tapY, screenX - 15, (screenY - 35) - 63, 30,
							Engine.getHeight() + 30)) {
						if (!isPress) {
							GameEngine.fuseSeconds++;
							// fuseSeconds cycles 1 to 5 and wraps back to 1, never 0.
							if (GameEngine.fuseSeconds > 5)
								GameEngine.fuseSeconds = 1;
						}
						break;
					}
				}
				// While aiming, a release inside frame 15 turns the player toward the tap and
				// stores the absolute angle scaled by 65536/180, so 90 becomes 32768.
				if (player.action == 3 && mode == 2) {
					arrowWidget.setFrame(15, 0, 0, 0);
					if (GameEngine.hitTest(hitX, tapY, screenX + Rasterizer.bounds[0],
							screenY + Rasterizer.bounds[1], Rasterizer.bounds[2]
									- Rasterizer.bounds[0], Rasterizer.bounds[3]
									- Rasterizer.bounds[1])) {
						if (!isPress) {
							int dx = hitX - screenX;
							int angle = GameEngine.angleOf(dx,
									tapY - screenY);
							if (dx < 0) {
								if (player.attributes[5] == 1)
									player.setFacing(-1);
							} else if (dx > 0 && player.attributes[5] == -1)
								player.setFacing(1);
							if (angle < 0)
								angle = -angle;
							player.values[5] = (angle << 16) / 180;
						}
						break;
					}
					// A release outside the aim frame leaves aiming mode.
					if (!isPress)
						setMode(0);
					break;
				}
				// Steering compares the tap with the target's screen x if there is a target, else
				// the player's; the opposite key is released first so both are never held.
				if (GameEngine.target != null)
					screenX = (GameEngine.target.posX >> 16) - LevelScreen.cameraX;
				if (hitX < screenX) {
					dispatchKey(8, false);
					dispatchKey(4, isPress);
				} else if (hitX > screenX) {
					dispatchKey(4, false);
					dispatchKey(8, isPress);
				}
				// Only action 25 also steers vertically from the tap.
				if (player.action != 25)
					break;
				if (tapY < screenY) {
					dispatchKey(2, false);
					dispatchKey(1, isPress);
				} else if (tapY > screenY) {
					dispatchKey(1, false);
					dispatchKey(2, isPress);
				}
				break;

			case 3:
				int panelTapY = clickY;
				if (checkTopBar(tapX, panelTapY, isPress))
					break;
				if (checkMenuButton(tapX, panelTapY, isPress)) {
					clearButtons();
					break;
				}
				if (checkRightPanel(tapX, panelTapY, isPress)
						|| checkLeftPanel(tapX, panelTapY, isPress))
					break;
				// Screen edges act as arrows: above y 90 key 1, below 270 key 2, then left of x
				// 160 key 4, right of 480 key 8; the centre does nothing.
				if (panelTapY < 90) {
					dispatchKey(1, isPress);
					dispatchKey(2, false);
				} else if (panelTapY > 270) {
					dispatchKey(1, false);
					dispatchKey(2, isPress);
				} else if (tapX < 160) {
					dispatchKey(8, false);
					dispatchKey(4, isPress);
				} else if (tapX > 480) {
					dispatchKey(4, false);
					dispatchKey(8, isPress);
				}
				break;

			case 4:
				int gridTapY = clickY;
				if (!GameEngine.gridOpen || GameEngine.busy)
					break;
				// The grid is 6 by 5 cells of 30 pixels; a tap at gridX+65, gridY+40 gives column
				// 2, row 1 and cell 8.
				int col = (tapX - GameEngine.gridX) / 30;
				int row = (gridTapY - GameEngine.gridY) / 30;
				// Taps left of or above the grid are checked explicitly because integer division
				// rounds small negative offsets to 0.
				if (tapX < GameEngine.gridX || gridTapY < GameEngine.gridY || col >= 6 || row >= 5) {
					if (isPress) {
						GameEngine.gridOpen = false;
						GameEngine.setPhase(2);
					}
				} else
				if (row * 6 + col == GameEngine.hoverCell)
					dispatchKey(4096, isPress);
				else
					GameEngine.hoverCell = (byte) (row * 6 + col);
				break;

			case 6:
			case 9: // '\t'
			case 10: // '\n'
			case 11:
			case 12: // '\f'
			default:
				break;

			case 7:
				dispatchKey(4096, isPress);
				break;

			case 13: // '\r'
				if (checkMenuButton(clickX, clickY, isPress))
					break;
				// Steers toward the tap relative to the controlled sprite's screen x.
				int targetX = (GameEngine.controlledSprite.posX >> 16) - LevelScreen.cameraX;
				if (tapX < targetX) {
					dispatchKey(8, false);
					dispatchKey(4, isPress);
				} else if (tapX > targetX) {
					dispatchKey(4, false);
					dispatchKey(8, isPress);
				}
				break;

			case 14:
			case 15:
				dispatchKey(4096, isPress);
				break;
			}
			break;
		}
	}

	/**
	 * The overlay box (183x64 at overlayY, centred) toggles overlayOpen; otherwise frame 71 at x
	 * 542 sends leftAction.
	 */
	private static boolean checkTopBar(int x, int y, boolean isPress) {
		if (GameEngine.player != null && GameEngine.player.action != 17
				&& GameEngine.overlayOpen && GameEngine.overlayY >= 0) {
			if (GameEngine.hitTest(x, y, (GameEngine.screenWidth - 182) / 2 - 1,
					GameEngine.overlayY, 183, 64)) {
				GameEngine.overlayOpen = !GameEngine.overlayOpen;
				return true;
			}
		}
		if (GameEngine.hasOverlay())
			return false;
		Rasterizer widget = GameEngine.spriteSheets[7];
		widget.setFrame(71, 0, 0, 0);
		// Clamping the top to 0 lets a frame that reaches above the screen still take taps from
		// the top edge.
		if (Rasterizer.bounds[1] < 0)
			Rasterizer.bounds[1] = 0;
		if (GameEngine.hitTest(x, y, 542 + Rasterizer.bounds[0], Rasterizer.bounds[1],
				Rasterizer.bounds[2] - Rasterizer.bounds[0], Rasterizer.bounds[3]
						- Rasterizer.bounds[1])) {
			dispatchKey(GameEngine.leftAction, isPress);
			return true;
		}
		// The second button at x 606 exists only when attributes[12] is 1, matching updateButtons.
		if (GameEngine.player.attributes[12] != 1)
			return false;
		if (GameEngine.hitTest(x, y, 606 + Rasterizer.bounds[0], Rasterizer.bounds[1],
				Rasterizer.bounds[2] - Rasterizer.bounds[0], Rasterizer.bounds[3]
						- Rasterizer.bounds[1])) {
			dispatchKey(GameEngine.rightAction, isPress);
			return true;
		}
		return false;
	}

	/**
	 * Frame 70 is anchored at the screen width and y 310; a hit enters aiming mode 2 unless
	 * already in 2 or 3 or the player's weapon does not aim, otherwise it sends 4096.
	 */
	private static boolean checkMenuButton(int x, int y, boolean isPress) {
		GameEngine.spriteSheets[7].setFrame(70, GameEngine.screenWidth, 310, 0);
		if (GameEngine.hitTest(x, y, Rasterizer.bounds[0], Rasterizer.bounds[1],
				Rasterizer.bounds[2] - Rasterizer.bounds[0], Rasterizer.bounds[3]
						- Rasterizer.bounds[1])) {
			if (mode != 2 && mode != 3 && (GameEngine.player == null || GameEngine.usesAiming(GameEngine.player.attributes[16])))
				setMode(2);
			else
				dispatchKey(4096, isPress);
			return true;
		}
		return false;
	}

	/**
	 * Releases every single-bit key from 1 up to 1 shl 29.
	 */
	static void clearButtons() {
		for (int i = 0; i < 30; i++)
			GameEngine.canvas.simulateRelease(1 << i);

	}

	/**
	 * Facing -1 uses frame 11 or pressed frame 5, other facings use 10 or 4, pressed while key
	 * 1024 is down.
	 */
	static int getLeftArrowFrame() {
		int frame;
		if (GameEngine.player.attributes[5] == -1) {
			frame = 11;
			if (GameCanvas.isKeyDown(1024))
				frame = 5;
		} else {
			frame = 10;
			if (GameCanvas.isKeyDown(1024))
				frame = 4;
		}
		return frame;
	}

	/**
	 * Same choice for key 256: frames 13 or 7 when facing -1, else 14 or 8.
	 */
	static int getRightArrowFrame() {
		int frame;
		if (GameEngine.player.attributes[5] == -1) {
			frame = 13;
			if (GameCanvas.isKeyDown(256))
				frame = 7;
		} else {
			frame = 14;
			if (GameCanvas.isKeyDown(256))
				frame = 8;
		}
		return frame;
	}

	private static void dispatchKey(int key, boolean isPress) {
		if (isPress) {
			GameEngine.canvas.simulatePress(key);
		} else {
			GameEngine.canvas.simulateRelease(key);
		}
	}

	static void updateButtons() {
		if (GameEngine.hasOverlay())
			return;
		Rasterizer widget = GameEngine.spriteSheets[7];
		// The first button is drawn only while the overlay box is closed or off screen.
		if (!GameEngine.overlayOpen || GameEngine.overlayY < 0) {
			widget.draw(71, 542, 0, 0);
			GameEngine.spriteSheets[8].draw(26, 542, 14, 0);
		}
		if (GameEngine.player.attributes[12] != 1)
			return;
		widget.draw(71, 606, 0, 0);
		GameEngine.spriteSheets[8].draw(27, 606, 14, 0);
	}

	/**
	 * clearButtons runs only on a change, but the keys tied to the new mode are released even when
	 * it is unchanged.
	 */
	static void setMode(int newMode) {
		if (newMode != mode)
			clearButtons();
		switch (newMode) {
		default:
			break;

		case 0:
			dispatchKey(4, false);
			dispatchKey(8, false);
			break;

		case 1:
			dispatchKey(256, false);
			dispatchKey(1024, false);
			break;

		case 2:
			dispatchKey(4096, false);
			break;
		}
		mode = newMode;
	}

	/**
	 * Frame 37 at 592, 304: a hit sends key 32 for x under 320, else 64.
	 */
	private static boolean checkRightPanel(int x, int y, boolean isPress) {
		GameEngine.spriteSheets[7].setFrame(37, 592, 304, 0);
		if (GameEngine.hitTest(x, y, Rasterizer.bounds[0], Rasterizer.bounds[1],
				Rasterizer.bounds[2] - Rasterizer.bounds[0], Rasterizer.bounds[3]
						- Rasterizer.bounds[1])) {
			int key = 64;
			if (x < 320)
				key = 32;
			dispatchKey(key, isPress);
			return true;
		}
		return false;
	}

	/**
	 * Same as the right panel, using frame 32 at x 5 and y panelY.
	 */
	private static boolean checkLeftPanel(int x, int y, boolean isPress) {
		GameEngine.spriteSheets[7].setFrame(32, 5, GameEngine.panelY, 0);
		if (GameEngine.hitTest(x, y, Rasterizer.bounds[0], Rasterizer.bounds[1],
				Rasterizer.bounds[2] - Rasterizer.bounds[0], Rasterizer.bounds[3]
						- Rasterizer.bounds[1])) {
			int key = 64;
			if (x < 320)
				key = 32;
			dispatchKey(key, isPress);
			return true;
		}
		return false;
	}
}
