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
    int[] bounds = new int[4];
    byte action;
    byte direction;
    int health;
    private int stateTicks;
    boolean selected;
    boolean grounded;

    static Sprite buildingRef;

    int animFrame;

    private static int commandCount;
    private static short[][] commandBuffer = null;
    private static int drawFrame;
    private static int anchorX;
    private static int anchorY;
    private static boolean initialized;
    private static short[] sharedTable;
    private static byte[] menuFlags;

    int velX;
    int velY;

    private int mass;
    private int dampingX;
    private int bounceX;
    private int bounceY;

    boolean alive;

    private static final int FP  = 0x10000;

    private static final int KIND_TANK     = 1;
    private static final int KIND_PEASANT  = 2;
    private static final int KIND_BUILDING = 8;
    private static final int KIND_ZEPPELIN = 10;
    private static final int KIND_ROCK     = 14;
    private static final int KIND_HARPOON  = 15;
    private static final int KIND_BOLT     = 16;
    private static final int KIND_DEMO     = 18;
    private static final int KIND_EXPLOD   = 19;
    private static final int KIND_CANNON   = 31;

    private static final int AGGRO_RING = 15;

    /**
     * timer is used as a bitmask of the kinds this sprite may hit, and each kind below owns one
     * bit. A tank in action 15 uses 512 in place of 2. Both sprites need flag 0x20.
     */
    final boolean canAttack(Sprite other, int colliderX, int colliderY)
    {
		if( (this.flags & 0x20) != 0 && other != null && (other.flags & 0x20) != 0 )
		{
			int mask = this.timer;
			int combatMask;
			switch( other.kind )
			{
			case KIND_TANK:     combatMask = (other.action != 15) ? 2 : 512; break;
			case KIND_PEASANT:  combatMask = 4; break;
			case KIND_BUILDING: combatMask = 1; break;
			case KIND_ZEPPELIN: combatMask = 128; break;
			case KIND_ROCK:
			case KIND_CANNON:   combatMask = 8; break;
			case KIND_HARPOON:  combatMask = 32; break;
			case KIND_BOLT:     combatMask = 64; break;
			case KIND_DEMO:     combatMask = 256; break;
			case KIND_EXPLOD:   combatMask = 16; break;
			case 29:            combatMask = 1024; break;
			default:            combatMask = 0; break;
			}
			if( (mask & combatMask) != 0 )
			{
				if (this.kind == KIND_TANK && this.action == 20)
				{
					return false;
				}

				if( GameEngine.currentUnit != null && GameEngine.currentUnit == other && this.kind == KIND_PEASANT && this.counters[0] < 1 )
				{
					return false;
				}

				// The own box is taken at the collider position, not posX/posY, so a pending move
				// can be tested before it is made. bounds holds left, top, right and bottom
				// offsets in pixels.
				int myLeft = (colliderX>>16) + this.bounds[0];
				int myTop = (colliderY>>16) + this.bounds[1];
				int myW = this.bounds[2] - this.bounds[0];
				int myH = this.bounds[3] - this.bounds[1];

				// Buildings are tested against terrain rather than their own bounds.
				if( other.kind == KIND_BUILDING )
				{
					return(LevelScreen.overlapsTerrain( myLeft, myTop, myW, myH ));
				}

				if (this.kind == KIND_PEASANT
						&& this.direction == 5
						&& (other.kind == KIND_TANK || other.kind == KIND_HARPOON)
						&& other.selected)
					return false;

				return(GameEngine.rectsIntersect( (other.posX>>16) + other.bounds[0], (other.posY>>16) + other.bounds[1], other.bounds[2] - other.bounds[0], other.bounds[3] - other.bounds[1], myLeft, myTop, myW, myH));
			}
		}
		return false;
	}

    private void doAction( Sprite other, int direction )
	{
		switch( this.kind )
		{
		case KIND_TANK: {
			Sprite tank = this;
			boolean hit = true;
			// the current unit passes through pickups unless it is in one of these states
			if( other.kind == KIND_ZEPPELIN && tank == GameEngine.currentUnit && tank.action != 12 && tank.action != 6 && tank.action != 11 )
				hit = false;
			if( hit )
			{
			    switch( tank.action )
			    {
				case 7: case 10: case 23:
					if( direction == 2 )
					{
						tank.resetVelocity();
						return;
					}
					if( direction == 3 )
					{
						// The second moveTo returns to the start, so the first only probes for
						// space one pixel lower. If that is blocked the tank is on ground and
						// switches to state 8.
						if( !tank.moveTo(tank.posX, tank.posY + FP) )
						{
							tank.applyState( (byte) 8 );
							tank.resetVelocity();
							return;
						}
						tank.moveTo(tank.posX, tank.posY );
						break;
					}
					if( tank.velY > -FP )
					{
						if( !tank.moveTo(tank.posX, tank.posY + FP) )
						{
							tank.applyState( (byte) 8 );
							return;
						}
						tank.moveTo(tank.posX, tank.posY );
					}
					break;
				default:
					break;
			    }
			    if( !other.resolveCollision( tank, direction ) )
			    {
				tank.applyDrag( other, direction );
			    }
			}
			// Actions 11, 6 and 12 switch to 12 on any contact except direction 2.
			if( ( tank.action == 11 || tank.action == 6 || tank.action == 12 ) && direction != 2 )
			{
				tank.applyState( (byte) 12 );
			}
			if( other.kind == KIND_ZEPPELIN && tank == GameEngine.currentUnit && tank.action != 12 && tank.action != 6 && !tank.isDisabled() )
			{
				if( other.values[0] < 0 )
				{
					tank.health += 25;
					LevelScreen.spawnMarker((byte) 0, tank.posX>>16, tank.posY>>16);
				}
				else
				{
					// Item ids of 30 or more leave the pickup in place, with no sound and no
					// release.
					if( other.values[0] >= 30 )
					{
						return;
					}
					// attributes[3] selects the row of itemCounts.
					GameEngine.itemCounts[tank.attributes[3]][other.values[0]]++;
					if( tank.attributes[12] == 1 )
					{
						GameEngine.bonusItemCounts[other.values[0]]++;
					}
					Sprite eff = LevelScreen.spawnMarker((byte) 2, tank.posX>>16, tank.posY>>16);
					eff.values[0] = other.values[0];
				}
				GameEngine.playSound(12);
				LevelScreen.releaseSprite( other.index );
			}
			return; }

		case KIND_PEASANT:
			switch( this.direction )
			{
			case 3:
			case 7:
			case 18:
			case 20:
				if( !other.resolveCollision( this, direction ) )
				{
					this.applyDrag( other, direction );
					if( this.direction == 7 )
					{
						LevelScreen.spawnEffect( (short) this.index, (byte) 0, (byte) 16, (byte) 1 );
						return;
					}
				}
				return;
			case 4:
				if( other.kind == KIND_PEASANT && other.direction == 4 )
				{
					return;
				}
				break;
			default:
				break;
			}
			this.stopOrRetarget( this.posX, this.posY );
			return;
		case KIND_ROCK:
			return;
		case KIND_CANNON:
			this.stopOrRetarget( this.posX, this.posY );
			return;
		default:
			if( !other.resolveCollision( this, direction ) )
			{
				this.applyDrag( other, direction );
			}
			break;
		}
	}

    private boolean resolveCollision(Sprite other, int direction)
	{
    	// Returning true means the contact is handled here; false makes doAction bounce the mover
    	// with applyDrag. Rocks and explosions always absorb, and buildings absorb only rocks.
    	Sprite a;
    	Sprite b;
		switch( this.kind )
		{
		case KIND_TANK:
			return( false );
		case KIND_BUILDING:
			if( other.kind == KIND_ROCK )
			{
				return( true );
			}
			return( false );
		case KIND_ZEPPELIN:
		case KIND_HARPOON:
		case KIND_BOLT:
		case 29:
			return( false );
		case KIND_ROCK:
		case KIND_EXPLOD:
			return( true );
		default:
			break;
		}
		// other is the moving sprite a and this is the sprite hit, b. Whatever b gains in
		// momentum, a loses.
		a = other;
		b = this;
		int deltaV;
		int correction;
		int m0, m1;
		switch( direction )
		{
		case 0:
		case 1:
			m0 = (int) ((long) a.velX * a.mass >> 16);
			m1 = (int) ((long) b.velX * b.mass >> 16);
			a.velY = (int) ((long) a.velY * a.dampingX >> 16);
			if( Math.abs( a.velY ) < 0x9999 )
			{
				a.velY = 0;
			}
			// Zero momentum counts as negative here. When both move the same way and a is no
			// faster than b, a is not catching up, so nothing is exchanged and the contact still
			// counts as handled.
			if( (((m0>0)?1:-1) == ((m1>0)?1:-1)) && Math.abs( a.velX ) <= Math.abs( b.velX ) )
			{
				return( true );
			}
			if( Math.abs( m0 - m1 ) >= 0x9999 )
			{
				// A large momentum difference is halved before it is exchanged, so m0 - m1 =
				// 0x20000 gives deltaV = 0x10000. Below 0x9999, about 0.6 in 16.16, the whole
				// difference is passed.
				deltaV =  ((int) ((long) (m0 - m1)<<15>>16));
			}
			else
			{
				deltaV =  ( m0 - m1 );
			}
			correction = 0;
			break;
		case 2:
		case 3:
			m0 = (int) ((long) a.velY * a.mass >> 16);
			m1 = (int) ((long) b.velY * b.mass >> 16);
			a.velX = (int) ((long) a.velX * a.dampingX >> 16);
			if( Math.abs( a.velX ) < 0x9999 )
			{
				a.velX = 0;
			}
			if( (((m0>0)?1:-1) == ((m1>0)?1:-1)) && Math.abs( a.velY ) <= Math.abs( b.velY ) )
			{
				return( true );
			}
			if( Math.abs( m0 - m1 ) >= 0x9999 )
			{
				correction =  (int) ((long) (m0 - m1)<<15>>16);
			}
			else
			{
				correction =  ( m0 - m1 );
			}
			deltaV = 0;
			break;
		default:
			correction = 0;
			deltaV = 0;
			break;
		}

		b.nudge( deltaV, correction );
		a.nudge( -deltaV, -correction );
		if( Math.abs( a.velX ) + Math.abs( a.velY ) < 0x9999 )
		{
			a.resetVelocity();
		}
		if( Math.abs( b.velX ) + Math.abs( b.velY ) < 0x9999 )
		{
			b.resetVelocity();
		}
		return( true );
	}

	private void applyDrag(Sprite other, int direction)
	{
    	if( this.alive )
    	{
			switch( direction )
			{
			case 0:
			case 1:
	    		this.velX = -((int) ((long) this.velX * this.bounceX >> 16));
	    		this.velY = (int) ((long) this.velY * this.dampingX >> 16);
	    		break;
	    	case 2:
	    	case 3:
	    		this.velX = (int) ((long) this.velX * this.dampingX >> 16);
	    		this.velY = -((int) ((long) this.velY * this.bounceY >> 16));
	    		break;
	    	default:
	    		break;
			}
    	}
    	else
    	{
    		Sprite a = this;
    		Sprite b = other;
    		int step = 0x10000;
        	switch( direction )
        	{
        	case 0:
        	case 1:
        	{
    			// Before bouncing off a wall, the mover tries to climb or drop one pixel. A
    			// successful step keeps 30/32 of the damped speed, so dampingX = FP leaves 0xF000.
    			int deltaV = ( a.velX < 0 ? -0x10000 : 0x10000 );
    			// try to step up or down over a small obstacle before bouncing
    			if( a.moveTo( a.posX + deltaV, a.posY - step) )
    			{
    				a.velX = (int) ((long) a.velX * ((a.dampingX*30)/32) >> 16);
    				break;
    			}
    			if( a.moveTo( a.posX + deltaV, a.posY + step) )
    			{
    				a.velX = (int) ((long) a.velX * ((a.dampingX*30)/32) >> 16);
    				break;
    			}
    			a.velX = -((int) ((long) a.velX * a.bounceX >> 16));
    			a.velY = (int) ((long) a.velY * a.dampingX >> 16);
    			break;
        	}
    		case 2:
    		case 3:
        		a.velX = (int) ((long) a.velX * a.dampingX >> 16);
        		a.velY = -((int) ((long) a.velY * a.bounceY >> 16));
        		break;
        	default:
        		break;
        	}
			if( Math.abs( a.velX ) + Math.abs( a.velY ) < 0x9999 )
			{
				a.resetVelocity();
			}
			if( Math.abs( b.velX ) + Math.abs( b.velY ) < 0x9999 )
			{
				b.resetVelocity();
			}
    	}

		// The alive path has no settle check of its own, so both sprites are checked again here.
		if( Math.abs( this.velX ) + Math.abs( this.velY ) < 0x9999 )
		{
			this.resetVelocity();
		}
		if( Math.abs( other.velX ) + Math.abs( other.velY ) < 0x9999 )
		{
			other.resetVelocity();
		}
	}

	/**
	 * Adds the impulse divided by mass in 16.16, so mass must be nonzero or the division throws.
	 * deltaX = FP with mass 2*FP adds 0x8000.
	 */
	final void nudge( int deltaX, int deltaY )
	{
		this.velX += ((long) deltaX << 16) / this.mass;
		this.velY += ((long) deltaY << 16) / this.mass;
	}

	private boolean moveForward()
	{
		int originalStep = FP;
		if (this.kind == KIND_TANK && this.action == 23) {
			originalStep = 6553;
		}
		if( this.kind == KIND_PEASANT )
		{
			originalStep = GameEngine.weaponStats[this.direction][4];
		}
		int step;
		// step is mass times half of originalStep, all in 16.16. Mass FP and originalStep FP give
		// 0x8000 per call. A zero step returns false without touching velocity.
		if( (step = (int) ((long) this.mass * (int) (32768L * originalStep >> 16) >> 16)) == 0 ) return( false );
		if (this.kind == KIND_TANK && this.action == 20)
		{
			// Zero velX counts as negative, so a stationary tank in action 20 is pushed toward
			// positive x.
			int dir = (velX>0?1:-1);
			velX -= dir * step;
		}
		else
		{
			velY += step;
		}
		return( true );
	}

	private void stopOrRetarget(int targetX, int targetY)
	{
		if( this.kind == KIND_PEASANT || this.kind == KIND_CANNON)
			castAbility( targetX>>16, targetY>>16, this.direction );
		else
			this.resetVelocity();
	}

	private void castAbility(int tileX, int tileY, int weaponId) {

		if (GameEngine.currentUnit != null && GameEngine.currentUnit.attributes[9] == 1 && LevelScreen.turnEnded) {
			GameEngine.currentUnit.attributes[9] = 0;
		}

		int radius = GameEngine.weaponStats[weaponId][2];
		int effectRange = GameEngine.weaponStats[weaponId][3];

		// Cases 4 and 17 fall through into 0. Case 4 adds a vibration and also releases
		// buildingRef; case 17 only releases it.
		switch (weaponId) {
		case 4: {
			GameEngine.vibrate(128);
		}
		// fall through
		case 17: {
			if (buildingRef != null) {
				LevelScreen.releaseSprite(buildingRef.index);
				buildingRef = null;
			}
		}
		// fall through
		case 0: {

			boolean b = (this.flags & 0x8000) != 0;
			this.finish(true);
			spawnBurst(tileX, tileY, radius);
			// With flag 0x8000 set this returns before the sound, shake, crater and force, leaving
			// only the burst.
			if (b) return;

			GameEngine.playSound(2);
			LevelScreen.startShake(weaponId);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 1: {
			spawnCross(tileX, tileY, radius);
			LevelScreen.startShake(weaponId);
			break;
		}

		case 2: {
			spawnCross(tileX, tileY, radius);
			LevelScreen.startShake(weaponId);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 3: {
			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);
			LevelScreen.startShake(weaponId);
			GameEngine.vibrate(80);

			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 5: {
			LevelScreen.applyForce(weaponId, effectRange, tileX << 16, tileY << 16);
			LevelScreen.fadeAlpha = 0;
			// Weapon 5 applies force only, and no crater is carved.
			return;
		}

		case 6: {
			this.finish(true);
			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);
			GameEngine.trackedObject = null;
			LevelScreen.startShake(weaponId);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 7: {
			// Clears every kind-26 sprite, the kind emitParticle allocates. The loop requires
			// sprites to hold at least 350 entries.
			for (int i = 0; i < 350; i++) {
				if (LevelScreen.sprites[i].kind == 26) {
					LevelScreen.releaseSprite(LevelScreen.sprites[i].index);
				}
			}

			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);
			LevelScreen.startShake(weaponId);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 8: {
			this.flags |= 0x40;
			this.finish(true);

			Sprite p = LevelScreen.allocSprite(5);
			p.initAt(5, tileX << 16, tileY << 16);
			p.setState(1);
			p.setAnimState(3);

			p = LevelScreen.allocSprite(5);
			p.initAt(5, (tileX + radius) << 16, tileY << 16);
			p.setState(2);
			p.setAnimState(2);

			p = LevelScreen.allocSprite(5);
			p.initAt(5, tileX << 16, (tileY + radius) << 16);
			p.setState(2);
			p.setAnimState(2);

			p = LevelScreen.allocSprite(5);
			p.initAt(5, (tileX - radius) << 16, tileY << 16);
			p.setState(2);
			p.setAnimState(2);

			for (int i = 0; i < 3; i++) {
				int off1 = ((GameEngine.random(2) << 1) - 1) * (GameEngine
						.random((radius * 3) / 4));
				int off2 = ((GameEngine.random(2) << 1) - 1) * (GameEngine
						.random((radius * 3) / 4));

				p = LevelScreen.allocSprite(5);
				p.initAt(5, (tileX + off1) << 16, (tileY + off2) << 16);
				p.setState(2);
				p.setAnimState(4);
			}
			GameEngine.playSound(2);
			GameEngine.vibrate(128);

			LevelScreen.fadeAlpha = 0;
			LevelScreen.fadeStep = 10;
			break;
		}

		case 11: {
			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);

			break;
		}

		case 12: {
			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);

			GameEngine.vibrate(80);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 14: {
			spawnCross(tileX, tileY, radius);
			GameEngine.playSound(2);

			break;
		}

		case 18: {
			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);

			spawnPair((byte) 19, tileX, tileY, 3);
			LevelScreen.startShake(weaponId);
			GameEngine.vibrate(128);

			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 19: {
			LevelScreen.releaseSprite(this.index);
			spawnCross(tileX, tileY, radius);
			GameEngine.playSound(2);
			GameEngine.vibrate(32);
			LevelScreen.fadeAlpha = 0;

			break;
		}

		case 20:
		case 21: {

			spawnBurst(tileX, tileY, radius);
			GameEngine.playSound(2);

			if (weaponId == 20) {
				spawnPair((byte) 21, tileX, tileY, 3);
				LevelScreen.startShake(weaponId);
				GameEngine.vibrate(128);

				LevelScreen.fadeAlpha = 0;
			} else {
				GameEngine.vibrate(32);
				LevelScreen.fadeAlpha = 0;

				LevelScreen.releaseSprite(this.index);
			}

			break;
		}

		case 25:

		case 26: {
			GameEngine.vibrate(128);
			spawnCross(tileX, tileY, radius);
			break;
		}

		default:
			break;
		}

		// Every weapon that reaches here carves a crater of radius pixels. Weapon 10 then gets no
		// force.
		LevelScreen.carveCircle(tileX, tileY, radius);

		if (weaponId != 10) {
			int x_ = tileX;
			if ((weaponId == 13) || (weaponId == 22)) {
				// Weapons 13 and 22 shift the force centre by attributes[5] times half the range.
				// attributes[5] = -1 with range 40 moves it 20 pixels left.
				x_ += (this.attributes[5] * GameEngine.weaponStats[weaponId][3]) / 2;
			}

			LevelScreen.applyForce(weaponId, effectRange, x_ << 16, tileY << 16);
		}

		if (weaponId == 11) {
			// scatter burning debris on the ground across the crater
			for (int i = tileX - radius; i < tileX + radius; i++) {
				int y;
				// Each column gets debris with odds of one in eight, and only where scanY finds
				// ground no more than radius below the centre.
				if (GameEngine.random(8) == 0 && (y = scanY(i, tileY, false)) <= tileY + radius) {
					Sprite p = LevelScreen.allocSprite(5);
					p.initAt(5, (i) << 16, (y) << 16);
					p.setState(3);
					p.setAnimState(15);
					p.flags &= ~0x0040;
					p.startTime = GameEngine.frameTime;
					p.animFrame = GameEngine.random(GameEngine.spriteSheets[3].frameCount(15));
				}
			}
		}
	}

    private void castByType(int type, int x, int y)
    {
    	// Unmapped types fall back to weapon 0.
    	int weapon = 0;
    	switch( type )
    	{
    	case 5:
    		weapon = 2;
    		break;
    	case 6:
    		weapon = 1;
    		break;
    	case 7:
    		weapon = 25;
    		break;
    	case 8:
    		weapon = 26;
    		break;
    	}
    	castAbility( x, y, weapon );
    }

    private void resetVelocity()
	{
		this.velX = 0;
		this.velY = 0;
	}

    private static void spawnBurst(int tileX, int tileY, int radius)     {
        // A centre puff of size 12 plus three small ones at radius to the right, below and left.
        // None is placed above.
        for (int i = 0; i < 4; i++) {
            int x, y;
            int baseSize;
            switch (i) {
            case 0:
                x = tileX; y = tileY;
                baseSize = 12;
                break;
            case 1:
                x = tileX + radius; y = tileY;
                baseSize = 2;
                break;
            case 2:
                x = tileX; y = tileY + radius;
                baseSize = 2;
                break;
            default:
                x = tileX - radius; y = tileY;
                baseSize = 2;
                break;
            }
            Sprite p = LevelScreen.allocSprite(5);
            p.initAt(5, x << 16, y << 16);
            p.setState(2);
            p.setAnimState(baseSize);
        }

        // Scatters three more puffs at random up to three quarters of radius on each axis, with a
        // random sign.
        for (int i = 0; i < 3; i++) {
            int offX = ((GameEngine.random(2) * 2) - 1) * (GameEngine
                .random((radius * 3) / 4));
            int offY = ((GameEngine.random(2) * 2) - 1) * (GameEngine
                .random((radius * 3) / 4));
            Sprite p = LevelScreen.allocSprite(5);
            p.initAt(5, (tileX + offX) << 16,
                (tileY + offY) << 16);
            p.setState(2);
            p.setAnimState(4);
        }
    }

    private static void spawnCross(int tileX, int tileY, int radius)     {
        for (int i = 0; i < 4; i++) {
            int x, y;
            int baseSize;
            switch (i) {
            case 0:
                x = tileX; y = tileY;
                baseSize = 4;
                break;
            case 1:
                x = tileX + radius; y = tileY;
                baseSize = 1;
                break;
            case 2:
                x = tileX; y = tileY + radius;
                baseSize = 1;
                break;
            default:
                x = tileX - radius; y = tileY;
                baseSize = 1;
                break;
            }
            Sprite p = LevelScreen.allocSprite(5);
            p.initAt(5, x << 16, y << 16);
            p.setState(2);
            p.setAnimState(baseSize);
        }
    }

    static void drawLine(int startX, int startY, int direction, int range) {
        int x = startX>>16;
        int y = startY>>16;

        x -= LevelScreen.cameraX;
        y -= LevelScreen.cameraY;

		// i runs from 2 to 5, so 3+i/2 draws frames 4, 4, 5 and 5, each 6 pixels further along
		// angle range. direction only mirrors x, and 0 keeps every dot in one column.
		for (int i = 2; i < 6; i++) {
			GameEngine.spriteSheets[3].drawFrame(3+(i/2), x, y, 0);
			int dx = (int) (((long) 6<<16)*GameEngine.cos(range)>>16);
			int dy = (int) (((long) 6<<16)*GameEngine.sin(range)>>16);
			if (direction > 0) {
				x -= dx>>16;
			} else if (direction < 0) {
				x += dx>>16;
			}
			y -= dy>>16;
		}
		x = startX>>16;
		y = startY>>16;

		x -= LevelScreen.cameraX;
		y -= LevelScreen.cameraY;
		// The animated head cycles frames 36 to 39 at the start point and is drawn over the trail.
		int head = GameEngine.frameCounter % 4;
		GameEngine.spriteSheets[3].drawFrame(36+head, x, y, 0);
    }

    private static void spawnPair(byte kind, int x, int y, int attachIndex) {
        for (int i = 0; i < 3; i++) {
            int velX, velY;

            int sign;
            // Only the first of the three goes left.
            if(i < 1)
            	sign = -1;
            else
            	sign = 1;

			velX = sign * GameEngine.randomRange(FP * 2, FP * 4);
			velY = -GameEngine.randomRange(FP * 3, FP * 6);

            Sprite p = LevelScreen.allocSprite(KIND_PEASANT);
            p.direction = kind;
            p.initAt(KIND_PEASANT, x << 16, y << 16);

            p.velX = velX;
            p.velY = velY;
        }
    }

	private void setState2(byte value) {
		// Setting the same state is a no-op.
		if (action == value) {
    		return;
    	}

		action = value;
	}

private void updateState() {
	switch(action) {
	case 0: {
		if(isNearEnemy()) {
			setState2((byte) 1);
		}
		break;
	}

	case 1: {
    	int timeOffset = 0;
    	if(attributes[0] == 1) {
    		// attributes[0] == 1 moves startTime 4000 ms into the future, so detonation comes 7000
    		// ms after arming instead of 3000.
    		timeOffset = 4000;
    	}
    	startTime =  GameCanvas.elapsedTime()+(timeOffset);
    	setAnimState(7);
    	GameEngine.startCountdown();
    	GameEngine.playSound(-1);

    	setState2((byte) 2);
    	break;
	}

	case 2: {
    	if(GameEngine.frameCounter%4 == 0) {
    		GameEngine.playSound(-1);
    	}
    	// Weapon 12 fires once this elapses, and the sprite releases itself in the same tick.
    	if(GameCanvas.elapsedTime()- startTime  >= 3000L) {
    		castAbility(posX>>16, posY>>16, 12);
    		LevelScreen.releaseSprite(index);
    	}
    	break;
	}

	default:
		break;
	}
	// Leaving the left, right or bottom edge discards the sprite. posX is compared in 16.16 and
	// the others in pixels.
	if(posX < 0 || posX>>16 > LevelScreen.levelWidth || posY>>16 > LevelScreen.bottomLimit) {
		LevelScreen.releaseSprite(index);
	}
}

    final boolean isNearEnemy()
	{
		for (int i = LevelScreen.firstSpriteIndex; i < LevelScreen.firstSpriteIndex + LevelScreen.spriteRange; i++) {
			if (LevelScreen.activeFlags[i] != 1) {
				continue;
			}
			if ((LevelScreen.sprites[i].kind == KIND_TANK)
					&& (!LevelScreen.sprites[i].isDisabled())) {
				Sprite tank = LevelScreen.sprites[i];

				// The own box grows by AGGRO_RING pixels on every side, so width and height each
				// gain 30.
				if(GameEngine.rectsIntersect( (posX>>16) + this.bounds[0]-AGGRO_RING, (posY>>16) + this.bounds[1]-AGGRO_RING, this.bounds[2] - this.bounds[0]+AGGRO_RING*2, this.bounds[3] - this.bounds[1]+AGGRO_RING*2, (tank.posX>>16) + tank.bounds[0], (tank.posY>>16) + tank.bounds[1], tank.bounds[2] - tank.bounds[0], tank.bounds[3] - tank.bounds[1] ))
					return true;
			}
		}
		return false;
	}

    private void emitParticle() {
		// startTime serves as a tick counter here. attributes[2] is the emission period and must
		// be nonzero.
		startTime++;
		if ((startTime % attributes[2]) != 0) {
			return;
		}
		Sprite owner = LevelScreen.sprites[counters[0]];
		// attributes[1] counts remaining emissions, and attributes[3] == 1 ignores it. Flag 0x8 or
		// 0x10 on the owner also stops emission. Only attributes[3] == 0 releases the emitter.
		if ((attributes[1] <= 0 && attributes[3] != 1)
				|| (owner.flags & (0x0008 | 0x0010)) != 0) {
			if (attributes[3] == 0) {
				LevelScreen.releaseSprite(index);
			}
			return;
		}
		attributes[1]--;

		byte type = attributes[0];
    	Sprite p = LevelScreen.allocSprite(26);
    	if (p == null)
    		return;
    	p.setState(3);

    	Sprite me = LevelScreen.sprites[counters[0]];
    	p.posX = me.posX;
    	p.posY = me.posY;
    	p.flags |= 0x0040;
    	switch(type) {
		case 0: {
			// unit-length random direction
			p.setAnimState(17);
			p.velX = GameEngine.random(FP);
			// 4294967296L is FP squared, so velY is the 16.16 length that makes (velX, velY) a
			// unit vector. velX = 0 gives velY = FP, and velX = 0x8000 gives about 56756.
			p.velY = (int) GameEngine.sqrt( 4294967296L - ((long)p.velX * (long)p.velX) );
			p.velX *= ((GameEngine.random(2) << 1) - 1);
			p.velY *= ((GameEngine.random(2) << 1) - 1);
			p.facing = 0;
			return;
		}

		case 1: {
			p.setAnimState(18);
			// Starts up to 20 pixels above the owner and up to 20 to either side, rising one pixel
			// per tick.
			p.posY -= GameEngine.random(FP*20);
			p.posX += GameEngine.random(FP*20)*((GameEngine.random(2) << 1)-1);

			p.velX = 0;
			p.velY = -FP;

			break;
		}

		default:
			break;
		}
	}

}
