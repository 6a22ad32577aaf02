package unnamed;

public final class Sprite implements UiConstants {
  int kind;
  int index;
  int action;
  int flags;
  private int timer0;
  int posX;
  int posY;
  int heading;
  long startTime;
  byte[] attributes;
  short[] counters;
  int[] values;
  private int animFrame;
  int[] params = new int[4];
  byte state;
  byte subState;
  private int tick;
  boolean active;
  boolean hidden;
  static int camX;
  static int camY;
  static Sprite current;
  private static int sharedCounter;
  static int alertFlags;
  private static long lastActionTime;
  static int globalMode;
  int action2;
  int slot;
  private int targetIndex;
  private int comboCount;
  private static int searchMode;
  private static int aiStage;
  private static short[][] commandBuffer = null;
  private static int commandCount;
  private static short[][] visitedCells;
  private static int waypointIndex;
  private static int pendingMove;
  private static int frameCounter;
  private static int cameraX;
  private static int hitCount;
  private static int ammo;
  private static int destX;
  private static int destY;
  private static int pathOffset;
  private static int lastX;
  private static int lastY;
  private static int stuckCount;
  private static int overrideLevel;
  private static boolean arrived;
  private static int drawFrame;
  private static int ringCounter;
  private static boolean isPaused;
  private static int candidateCount;
  private static short[] angleTable;
  private static int encodedCount;
  private static byte[] menuFlags;
  private static int cooldown;
  private static int keyRepeat;
  int velX;
  int velY;

  private void updateIdle() {
    if (this != Game.player) {
      // A non-player sprite keeps action 7 for counters[0] ticks, counted in attributes[4], then
      // switches to 7 or 8 at random.
      if (action2 == 7) {
        if (attributes[4] > counters[0]) {
          setOrderType(Game.randomRange(7, 8));
        }
      }
      else if (isAnimDone()) {
        setOrderType(7);
        attributes[4] = 0;
        // pick how long this stint lasts
        counters[0] = ((short) (Game.randomRange(120, 200)));
      }
      attributes[4] += 1;
      return;
    }
    if (attributes[21] == 1 && !World.messageShowing) {
      setOrderType(7);
      attributes[21] = 0;
      Game.scriptRunning = false;
      Game.setMode(5);
    }
    else if (this == Game.player && !Game.scriptRunning && Game.useCount < getSpeedFactor() && attributes[16] != -1) {
      applyState(((byte) (3)));
    }
  }

  private void updateGather() {
    if (attributes[10] == 1) {
      if (World.eventReady) {
        setOrderType(51);
        attributes[10] = 0;
        return;
      }
    }
    else if (isAnimDone()) {
      long elapsed = Clock.now() - lastActionTime;
      switch (action2) {
        case 51:
          // Both thresholds use one elapsed value, so past 3500 ms the animation change and the
          // move happen in the same call.
          if (elapsed > 3500L) {
            setAnimState(52);
            World.addEvent(((short) (index)), ((byte) (1)), ((byte) (20)), ((byte) (1)));
            lastActionTime = Clock.now();
          }
          if (elapsed > 2500L) {
            moveTo2(values[3], values[4]);
            return;
          }
          break;
        case 52:
          if (!World.messageShowing) {
            applyState(((byte) (7)));
            attributes[21] = 1;
            World.selectSprite(current.index);
            return;
          }
          applyState(((byte) (0)));
      }
    }
  }

  private void updateSteering() {
    if (Clock.now() - startTime < 3000L && (alertFlags & 0x20) == 0) {
      // Only even elapsed milliseconds do work within the 3000 ms window, unless alert bit 0x20
      // ends the window early.
      if ((Clock.now() - startTime) % 2L != 0L) {
        return;
      }
      if (attributes[5] == 1) {
        alertFlags |= 2;
      }
      else {
        alertFlags |= 1;
      }
      // values[5] is compared against 32768, one half in 16.16.
      if (values[5] > 32768) {
        setOrderType(42);
      }
      else if (values[5] < 32768) {
        setOrderType(44);
      }
      else {
        setOrderType(43);
      }
      int dx = -4;
      int dy;
      if (values[5] > 32768) {
        dy = attributes[5] == 1 ? 11 : -11;
        // sin(22)/cos(22) in 16.16 times |dy| gives the horizontal offset for the two slanted
        // cases.
        dx = -4 - ((int) (((long) (int) (((long) Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(dy) << 16)) >> 16) >> 16);
      }
      else if (values[5] < 32768) {
        dy = attributes[5] == 1 ? 11 : -11;
        dx = -4 + ((int) (((long) (int) (((long) Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(dy) << 16)) >> 16) >> 16);
      }
      else {
        dy = attributes[5] == 1 ? 23 : -23;
      }
      int x0, y0;
      x0 = (posX >> 16) + dy / 2;
      y0 = ((posY - 786432) >> 16) + dx;
      World.plot((posX >> 16), y0, 12);
      World.plot(x0, y0, 12);
      if (dx == -4) {
        World.plot(x0 + dy / 2, y0, 12);
      }
      World.spawnEffect(15, 13, (x0 << 16), (y0 << 16));
      advance();
    }
    else {
      Game.useCount++;
      applyState(((byte) (0)));
      refreshCommand();
    }
  }

  private void updateMoving() {
    if (values[7] <= 0) {
      applyState(((byte) (0)));
      // Setting attributes[16] to -1 keeps updateIdle from re-entering state 3.
      attributes[16] = -1;
      Game.showMessage(228, 229);
      return;
    }
    attributes[19] = 0;
    if ((alertFlags & 0x40) != 0) {
      nudge(0, -65536);
      attributes[19] = 1;
    }
    if ((alertFlags & 1) != 0) {
      nudge(-16384, 0);
      attributes[19] = 1;
      setFacing(-1);
    }
    else if ((alertFlags & 2) != 0) {
      nudge(16384, 0);
      attributes[19] = 1;
      setFacing(1);
    }
    if ((alertFlags & 0x20) != 0) {
      applyState(((byte) (0)));
      attributes[16] = -1;
      Game.showMessage(228, 229);
    }
    setOrderType(40);
    if (attributes[19] == 1) {
      // Each frame with movement drains 32768, clamped at zero, and an empty value stops the move
      // on the next call.
      values[7] -= 32768;
      if (values[7] < 0) {
        values[7] = 0;
      }
    }
    else {
      setOrderType(82);
    }
  }

  private boolean findTarget() {
    if (Game.typeTable[attributes[3]][23] != 0 && comboCount == -1) {
      for (int u = World.unitStart; u < World.unitStart + World.unitCount; u++) {
        Sprite other;
        if (World.slotActive[u] != 1) {
          continue;
        }
        other = World.sprites[u];
        if (other == null || other.kind != 1 || other.isDisabled() || other.attributes[3] != 0) {
          continue;
        }
        int tries = 0;
        int free;
        do {
          // The candidate lies within 30 cells horizontally and 10 to 40 cells above the unit
          // (1966080 = 30 << 16), with at most five tries per unit.
          camX = other.posX + Game.randomRange(-1966080, 1966080);
          camY = other.posY - Game.randomRange(655360, 2621440);
          free = !canOccupy(camX << 16, camY << 16) ? 1 : 0;
          if (scanY(camX >> 16, camY >> 16, false) >= World.waterLevel) {
            free = 0;
          }
        } while (++tries < 5 && free == 0);
        if (tries < 5) {
          // On success, camX and camY leave in whole cells.
          camX >>= 16;
          camY >>= 16;
          changeState(((byte) (39)), ((byte) (-1)));
          return true;
        }
      }
    }
    return false;
  }

  private void startPath(int startCell, byte savedAction) {
    if (startCell == 0) {
      changeState(savedAction, ((byte) (-1)));
      return;
    }
    // Each angleTable entry is a triple: x, y, and the byte offset of its records in menuFlags. A
    // startCell of 0 skips the route and applies savedAction directly.
    pathOffset = angleTable[startCell * 3 + 2];
    frameCounter = angleTable[startCell * 3] << 16;
    cameraX = angleTable[startCell * 3 + 1] << 16;
    destX = frameCounter;
    destY = cameraX;
    changeState(((byte) (38)), savedAction);
  }

  private void scoreNeighbors(Path path, boolean reuse) {
    int centerX = path.x;
    int centerY = path.y;
    int score = 0;
    int badPenalty = 0;
    // A zero radius returns before the division by radius below and leaves score and penalty as
    // they were.
    if (path.radius == 0) {
      return;
    }
    int lowScore = path.edgeDamage;
    int highScore = path.centerDamage;
    for (int u = World.unitStart; u < World.unitStart + World.unitCount; u++) {
      if (World.slotActive[u] != 1) {
        continue;
      }
      Sprite other = World.sprites[u];
      if (other.kind != 1) {
        continue;
      }
      int cellX = other.posX;
      int cellY = other.posY;
      Game.vector[0] = cellX - centerX;
      Game.vector[1] = cellY - centerY;
      int distance;
      if ((distance = Game.length(Game.vector)) > path.radius) {
        continue;
      }
      int bonus;
      // The bonus falls linearly from centerDamage at the center to edgeDamage at the radius. At
      // half the radius with edge 10 and center 30, it is 20. Units with no positive bonus are
      // skipped.
      if ((bonus = (lowScore << 16) + (int) ((long) (highScore - lowScore << 16) * (int) (((long) path.radius - distance << 16) / path.radius) >> 16)) >> 16 <= 0) {
        continue;
      }
      int contribution = ((int) (((long) bonus << 16) / (Game.fixedMul((6553600 - Math.abs((World.waterLevel << 16) - cellY)) / 100, 131072) + 65536)));
      int penalty = 0;
      // Units for which isDifferent is false count against the path at three times their
      // contribution. The others add to the score, doubled when attributes[12] is 1.
      if (!isDifferent(attributes[3], other.attributes[3])) {
        penalty += 2;
      }
      if (penalty == 0) {
        if (other.attributes[12] == 1) {
          contribution <<= 1;
        }
        score += contribution;
      }
      else {
        badPenalty += contribution * (penalty + 1);
      }
    }
    path.score = score;
    path.penalty = badPenalty;
  }

  private void addPoint(int startX, int startY, int direction, int baseScore) {
    plotPath(startX, startY, direction, baseScore, true);
  }

  /**
   * Depth-first flood over reachable cells. aiStage is the height of the commandBuffer stack:
   * recordPoint pushes and each aiStage -= 1 pops, so addWaypoint always snapshots the route to
   * the current point. The capacity guards must stay ahead of the first push.
   */
  private void plotPath(int startX, int startY, int direction, int baseScore, boolean record) {
    if (direction == 0) {
      return;
    }
    if (isLinked()) {
      return;
    }
    if (encodedCount >= 2048) {
      return;
    }
    if (!canOccupy(startX, startY + (1 << 16))) {
      return;
    }
    if (commandCount >= 1008 || aiStage >= 48) {
      return;
    }
    if (isPointMarked(startX, startY)) {
      return;
    }
    keyRepeat += 1;
    // Every 16th accepted point becomes a waypoint candidate that carries the current stack.
    if (keyRepeat >= 16) {
      keyRepeat = 0;
      addWaypoint(startX >> 16, startY >> 16);
    }
    if (record) {
      visitedCells[commandCount][0] = (short) (startX >> 16);
      visitedCells[commandCount][1] = (short) (startY >> 16);
      commandCount += 1;
    }
    recordPoint(startX, startY, direction);
    switch (tryMove(direction * 131072, startX, startY)) {
    case -1:
      int step = 0;
      // Scans down at most cooldown rows until the next row is occupiable. A row costing more than
      // baseScore aborts the scan by forcing step to cooldown.
      while (step < cooldown && !canOccupy(startX, startY + ((step + 1) << 16))) {
        step += 1;
        if (computeCost(startX, startY + (step << 16)) > baseScore) {
          step = cooldown;
        }
      }
      if (step < cooldown && !isPointMarked(startX, startY + (step << 16))) {
        recordPoint(startX, startY, 4);
        drawFrame = 0;
        addPoint(startX, startY + (step << 16), direction, baseScore);
        drawFrame = 0;
        addPoint(startX, startY + (step << 16), -direction, baseScore);
        drawFrame = 0;
        aiStage -= 1;
      }
      else {
        drawFrame = 8;
      }
      break;
    case 1:
      startX = values[0];
      startY = values[1];
      drawFrame = 0;
      int costHere;
      // Cost may only stay level or fall along a run, and the cost reached becomes the bound for
      // the next step.
      if ((costHere = computeCost(startX, startY)) <= baseScore) {
        addPoint(startX, startY, direction, costHere);
      }
      else {
        drawFrame = 8;
      }
      break;
    case 0:
      drawFrame = 16;
      break;
    }
    aiStage -= 1;
    // ringCounter is static and shared across the recursion, so it counts all points visited, not
    // per branch. drawFrame is 8 after a failed drop or rising cost and 16 after case 0.
    if (drawFrame > 0) {
      ringCounter += 1;
      if (ringCounter >= drawFrame) {
        drawFrame = 0;
        ringCounter = 0;
        recordPoint(startX, startY, direction << 1);
        markSmallRing(startX, startY, direction, baseScore);
        aiStage -= 1;
        drawFrame = 0;
        ringCounter = 0;
        recordPoint(startX, startY, direction * 3);
        markLargeRing(startX, startY, direction, baseScore);
        aiStage -= 1;
        drawFrame = 0;
        ringCounter = 0;
        recordPoint(startX, startY, direction * -2);
        markSmallRing(startX, startY, -direction, baseScore);
        aiStage -= 1;
        drawFrame = 0;
        ringCounter = 0;
        recordPoint(startX, startY, direction * -3);
        markLargeRing(startX, startY, -direction, baseScore);
        aiStage -= 1;
        drawFrame = 0;
        ringCounter = 0;
      }
    }
  }

  private void markSmallRing(int cellX, int cellY, int dir, int bound) {
    // 393216 is 6 << 16, a 6-cell launch vector whose x is mirrored by dir and whose y is
    // negative. The large ring uses 589824, 9 cells.
    int deltaX = (int) (393216L * Game.cos(65) >> 16) * dir;
    int deltaY = -(int) (393216L * Game.sin(65) >> 16);
    traceBoundary(cellX, cellY, deltaX, deltaY, dir, bound);
  }

  private void markLargeRing(int cellX, int cellY, int dir, int bound) {
    int deltaX = (int) (589824L * Game.cos(85) >> 16) * dir;
    int deltaY = -(int) (589824L * Game.sin(85) >> 16);
    traceBoundary(cellX, cellY, deltaX, deltaY, dir, bound);
  }

  /**
   * Follows a curve from the start. At parameter i, counted in cells from 1 to 63, the point is
   * start + delta*i, with an extra i*(i+1)/4 cells on y; for i = 2 that term is 1.5 cells. Only a
   * step that falls at least one cell into an occupiable cell is considered, and the first such
   * step decides the result, since every later path returns.
   */
  private void traceBoundary(int startX, int startY, int deltaX, int deltaY, int dir, int bound) {
    int unit = 1 << 16;
    int curY = startY;
    int prevX = startX >> 16;
    int prevY = startY >> 16;
    int half = 1 << 15;
    for (int i = unit; i < 64 * unit; i += unit) {
      int nudge = ((int) (((long) (i + unit) * i) >> 16));
      int curX = startX + ((int) (((long) deltaX * i) >> 16));
      int nextY = startY + ((int) (((long) deltaY * i) >> 16) + ((int) (((long) half * nudge) >> 16)) / 2);
      int fall = nextY - curY;
      curY = nextY;
      if (fall < unit || !canOccupy(curX, curY)) {
        continue;
      }
      if (prevX == curX >> 16 && prevY == curY >> 16) {
        return;
      }
      int cmp = deltaY + i + unit;
      int wallSide1;
      // A mostly horizontal landing (sides 0 and 1) ends the trace.
      if (Math.abs(deltaX) >= Math.abs(cmp)) {
        wallSide1 = (deltaX < 0 ? 0 : 1);
      }
      else {
        wallSide1 = 2 + (cmp > 0 ? 1 : 0);
      }
      if (wallSide1 == 0 || wallSide1 == 1) {
        return;
      }
      int itrX = curX - deltaX;
      int itrY = curY - cmp;
      // step downward while the cell is not occupiable and the row stays inside the map
      for (int wallSide2 = 1; !canOccupy(itrX, itrY) && wallSide2 != 0; wallSide2 = (itrY += unit) >> 16 >= 0 && itrY >> 16 < World.mapTop + World.mapHeight ? 1 : 0) {
      }
      if (isPointMarked(itrX, itrY)) {
        return;
      }
      int probeX = itrX;
      int probeY = itrY;
      Sprite rover = this;
      int blocked = 0;
      int k = 0;
      while (k < 3) {
        if (rover.tryMove(-unit, probeX, probeY) != 1) {
          blocked = 1;
          break;
        }
        if (Math.abs(0) > 4 * unit) {
          blocked = 1;
          break;
        }
        k += 1;
      }
      if (blocked == 0) {
        k = 0;
        while (k < 3) {
          if (rover.tryMove(unit, probeX, probeY) != 1) {
            blocked = 1;
            break;
          }
          if (Math.abs(0) > 4 * unit) {
            blocked = 1;
            break;
          }
          k += 1;
        }
      }
      if (blocked == 0) {
        // record is false, so these landings continue the flood without entering visitedCells.
        plotPath(itrX, itrY, dir, bound, false);
        plotPath(itrX, itrY, -dir, bound, false);
      }
      return;
    }
  }

  /**
   * Each kind-16 hazard within a Manhattan distance of 28 cells adds 28 minus the distance, and
   * each row past waterLevel - 8 adds 10. A hazard 10 cells away on row waterLevel - 5 gives 18 +
   * 30 = 48.
   */
  private int computeCost(int px, int py) {
    int y = py;
    int x = px;
    int penalty = 0;
    for (int u = World.hazardStart; u < World.hazardStart + World.hazardCount; u++) {
      Sprite other = World.sprites[u];
      if (World.slotActive[u] != 1 || other == null || other.kind != 16) {
        continue;
      }
      int ox = other.posX;
      int oy = other.posY;
      int distance;
      if ((distance = Math.abs((x - ox) >> 16) + Math.abs((y - oy) >> 16)) < 28) {
        penalty += 28 - distance;
      }
    }
    int rowFactor = y >> 16;
    int extra = rowFactor <= World.waterLevel - 8 ? 0 : (rowFactor - (World.waterLevel - 8)) * 10;
    return penalty + extra;
  }

  private static boolean isPointMarked(int cx, int cy) {
    int x = cx >> 16;
    int y = cy >> 16;
    for (int k = 0; k < commandCount; k += 1) {
      if (visitedCells[k][0] == x && visitedCells[k][1] == y) {
        return true;
      }
    }
    return false;
  }

  private static void recordPoint(int px, int py, int direction) {
    commandBuffer[aiStage][0] = ((short) (px + (1 << 15) >> 16));
    commandBuffer[aiStage][1] = ((short) (py + (1 << 15) >> 16));
    commandBuffer[aiStage][2] = ((short) direction);
    aiStage += 1;
  }

  /**
   * Copies the current point stack into menuFlags as 5-byte records (x low, x high, y low, y high,
   * direction), then writes one all-zero record as terminator. It stores the candidate cell and
   * the byte offset of its first record in angleTable. Coordinates keep only 16 bits and direction
   * only 8. Capacity is 128 candidates and 2048 records.
   */
  private static boolean addWaypoint(int startX, int startY) {
    if (candidateCount >= 128) {
      return false;
    }
    angleTable[candidateCount * 3] = (short) startX;
    angleTable[candidateCount * 3 + 1] = (short) startY;
    int base = encodedCount * 5;
    for (int k = 0; k < aiStage; k++) {
      if (encodedCount >= 2048) {
        return false;
      }
      int offset = encodedCount * 5;
      menuFlags[offset] = ((byte) commandBuffer[k][0]);
      menuFlags[offset + 1] = ((byte) (commandBuffer[k][0] >> 8));
      menuFlags[offset + 2] = ((byte) commandBuffer[k][1]);
      menuFlags[offset + 3] = ((byte) (commandBuffer[k][1] >> 8));
      menuFlags[offset + 4] = ((byte) commandBuffer[k][2]);
      encodedCount++;
    }
    menuFlags[encodedCount * 5] = 0;
    menuFlags[encodedCount * 5 + 1] = 0;
    menuFlags[encodedCount * 5 + 2] = 0;
    menuFlags[encodedCount * 5 + 3] = 0;
    menuFlags[encodedCount * 5 + 4] = 0;
    encodedCount += 1;
    angleTable[candidateCount * 3 + 2] = (short) base;
    candidateCount++;
    return true;
  }

  private boolean updateTurn() {
    // ±1 walks until within one cell of destX/destY, or until more than 3 cells from the record's
    // start cell. ±2 and ±3 face and set bit 4 or 8 once, and the next call clears them through
    // isPaused. 4 ends at once.
    switch (pendingMove) {
    case -1:
    case 1:
      if (pendingMove == -1) {
        alertFlags |= 1;
      }
      else {
        alertFlags |= 2;
      }
      if (Math.abs(destX - ((posX + (1 << 15)) & 0xFFFF0000)) <= ((1 << 16)) && Math.abs(destY - ((posY + (1 << 15)) & 0xFFFF0000)) <= ((1 << 16))) {
        pendingMove = 0;
        break;
      }
      if (Math.abs(hitCount - (posX >> 16)) <= 3 && Math.abs(ammo - (posY >> 16)) <= 3) {
        break;
      }
      pendingMove = 0;
      break;
    case -3:
    case -2:
    case 2:
    case 3:
      if (!isPaused) {
        int direction = pendingMove > 0 ? 1 : -1;
        if (Math.abs(pendingMove) == 2) {
          setFacing(direction);
          if (direction < 0) {
            alertFlags |= 4;
          }
          else {
            alertFlags |= 8;
          }
        }
        else {
          setFacing(-direction);
          if (direction < 0) {
            alertFlags |= 4;
          }
          else {
            alertFlags |= 8;
          }
        }
        isPaused = true;
      }
      else {
        pendingMove = 0;
      }
      break;
    case 4:
      pendingMove = 0;
      break;
    }
    if (pendingMove == 0) {
      return false;
    }
    // stuckCount counts consecutive calls without movement, and loadNextWaypoint resets it.
    if (posX == lastX && posY == lastY) {
      stuckCount++;
    }
    lastX = posX;
    lastY = posY;
    return true;
  }

  /**
   * Rounds the position to the nearest cell before comparing: posX 0x59000 plus 0x8000 masks to
   * 0x60000, cell 6. Being within one cell of the final target on both axes ends the route.
   */
  private boolean loadNextWaypoint() {
    if (Math.abs(frameCounter - ((posX + (1 << 15)) & 0xFFFF0000)) <= ((1 << 16))) {
      if (Math.abs(cameraX - ((posY + (1 << 15)) & 0xFFFF0000)) <= ((1 << 16))) {
        arrived = true;
        return false;
      }
    }
    if (pendingMove == 0) {
      pendingMove = menuFlags[pathOffset + waypointIndex * 5 + 4];
      hitCount = (menuFlags[pathOffset + waypointIndex * 5] & 255) + ((menuFlags[pathOffset + waypointIndex * 5 + 1] & 255) << 8);
      ammo = (menuFlags[pathOffset + waypointIndex * 5 + 2] & 255) + ((menuFlags[pathOffset + waypointIndex * 5 + 3] & 255) << 8);
      // The destination comes from the following record. When that record is the all-zero
      // terminator, the final target is used below.
      destX = ((menuFlags[pathOffset + (waypointIndex + 1) * 5] & 255) + ((menuFlags[pathOffset + (waypointIndex + 1) * 5 + 1] & 255) << 8)) << 16;
      destY = ((menuFlags[pathOffset + (waypointIndex + 1) * 5 + 2] & 255) + ((menuFlags[pathOffset + (waypointIndex + 1) * 5 + 3] & 255) << 8)) << 16;
      // A record is refused while the sprite is more than one cell from its start, unless
      // overrideLevel is at least 1.
      if (Math.abs(hitCount - (posX >> 16)) > 1 || Math.abs(ammo - (posY >> 16)) > 1) {
        if (overrideLevel < 1) {
          return false;
        }
      }
      if (destX == 0 && destY == 0) {
        destX = frameCounter;
        destY = cameraX;
      }
      if (pendingMove == (0)) {
        return false;
      }
      waypointIndex += 1;
    }
    isPaused = false;
    stuckCount = 0;
    return true;
  }

  private Sprite sweepForUnit(int[] outSide) {
    int startUX = posX;
    int startUY = posY;
    int endUX = startUX + velX;
    int endUY = startUY + velY;
    int unitDX = startUX;
    int unitDY = startUY;
    // When start and end share a cell, no unit can be crossed.
    if ((unitDX & 0xFFFF0000) == (endUX & 0xFFFF0000) && (unitDY & 0xFFFF0000) == (endUY & 0xFFFF0000)) {
      moveTo(endUX, endUY);
      return null;
    }
    int bestDX = unitDX;
    int bestDY = unitDY;
    int hitSide;
    // Steps the major axis one whole cell at a time and interpolates the minor axis. span cannot
    // be zero here, because equal cells already returned. Going 4 cells in x while y rises 2, y
    // has risen 0.5 cells after the first step.
    if (Math.abs(endUX - unitDX) >= Math.abs(endUY - unitDY)) {
      int stepDX = unitDX < endUX ? (1 << 16) : (-(1 << 16));
      int span = Math.abs(endUX - unitDX);
      while (unitDX != endUX) {
        if (Math.abs(endUX - unitDX) >= (1 << 16)) {
          unitDX = (unitDX + stepDX) & 0xFFFF0000;
        }
        else {
          unitDX = endUX;
        }
        Sprite found = findUnitAt(unitDX, bestDY);
        if (found != null) {
          // On a hit, the sprite stops at the edge of the last free cell: the cell start when
          // moving toward negative coordinates, or its last subunit (next cell minus 1) otherwise.
          // outSide gets 0 for negative x, 1 for positive x, 2 for negative y and 3 for positive
          // y.
          int rx, ry;
          if (stepDX < 0) {
            hitSide = 0;
            rx = bestDX;
            rx &= 0xFFFF0000;
            ry = bestDY;
          }
          else {
            hitSide = 1;
            rx = (bestDX & 0xFFFF0000) + (1 << 16);
            rx--;
            ry = bestDY;
          }
          moveTo(rx, ry);
          outSide[0] = hitSide;
          return found;
        }
        bestDX = unitDX;
        int by = unitDY;
        by += (int) ((long) (endUY - unitDY) * (int) (((long) span - Math.abs(endUX - unitDX) << 16) / span) >> 16);
        if ((by & 0xFFFF0000) == (bestDY & 0xFFFF0000)) {
          bestDY = by;
          continue;
        }
        found = findUnitAt(unitDX, by);
        if (found != null) {
          int rx, ry;
          if (endUY < unitDY) {
            hitSide = 2;
            rx = bestDX;
            ry = bestDY;
            ry &= 0xFFFF0000;
          }
          else {
            hitSide = 3;
            rx = bestDX;
            ry = (bestDY & 0xFFFF0000) + (1 << 16);
            ry--;
          }
          moveTo(rx, ry);
          outSide[0] = hitSide;
          return found;
        }
        bestDY = by;
      }
    }
    else {
      int stepDY = unitDY < endUY ? (1 << 16) : (-(1 << 16));
      int span = Math.abs(endUY - unitDY);
      while (unitDY != endUY) {
        if (Math.abs(endUY - unitDY) >= (1 << 16)) {
          unitDY = (unitDY + stepDY) & 0xFFFF0000;
        }
        else {
          unitDY = endUY;
        }
        Sprite found = findUnitAt(bestDX, unitDY);
        if (found != null) {
          int rx, ry;
          if (stepDY < 0) {
            hitSide = 2;
            rx = bestDX;
            ry = bestDY;
            ry &= 0xFFFF0000;
          }
          else {
            hitSide = 3;
            rx = bestDX;
            ry = (bestDY & 0xFFFF0000) + (1 << 16);
            ry--;
          }
          moveTo(rx, ry);
          outSide[0] = hitSide;
          return found;
        }
        bestDY = unitDY;
        int bx = unitDX;
        bx += (int) ((long) (endUX - unitDX) * (int) (((long) span - Math.abs(endUY - unitDY) << 16) / span) >> 16);
        if ((bx & 0xFFFF0000) == (bestDX & 0xFFFF0000)) {
          bestDX = bx;
          continue;
        }
        found = findUnitAt(bx, unitDY);
        if (found != null) {
          int rx, ry;
          if (endUX < unitDX) {
            hitSide = 0;
            rx = bestDX;
            rx &= 0xFFFF0000;
            ry = bestDY;
          }
          else {
            hitSide = 1;
            rx = (bestDX & 0xFFFF0000) + (1 << 16);
            rx--;
            ry = bestDY;
          }
          moveTo(rx, ry);
          outSide[0] = hitSide;
          return found;
        }
        bestDX = bx;
      }
    }
    moveTo(endUX, endUY);
    return null;
  }

  private Sprite findUnitAt(int dx, int dy) {
    for (int u = 0; u < World.spriteCount; u++) {
      if (World.slotActive[u] != 1) {
        continue;
      }
      Sprite ou = World.sprites[u];
      if (ou.kind == 29) {
        if ((ou.flags & 16) != 0) {
          continue;
        }
      }
      if (ou == this) {
        continue;
      }
      if (canAttack(ou, dx, dy)) {
        return ou;
      }
    }
    return null;
  }

}
