/*
 * Every actor in the game is one mutable object: the player, walking enemies, the two bosses,
 * bullets and map props, told apart by kind. The caller gives it a position and a Sprite, then
 * each frame calls one of update (player), updateEnemy, updateItem or updateBullet, and then
 * advanceFrame and render. Each update first copies world position minus camera into hitX/hitY,
 * then moves the entity and steps its kind-specific state machine. Movement probes tile flags from
 * TileMap one pixel at a time against the current frame's clip box. Level state is shared through
 * statics on GameScreen and TileMap: trigger tiles and boss deaths set flags, and bullets, pickups
 * and platforms live in GameScreen lists.
 */
package unnamed;

// Game entity: the player, enemies, bosses, bullets and map props all share this class.
// Placed at a position, updated every frame and drawn on screen.
public final class Enemy
{
    // World position in pixels
	public int posX, posY;
	// Behavior: type governs AI branches + animation selection
    public int kind;
	/**
	 * Each hit takes one point, floored at zero, in handlePlayerContact and updateEnemy; reaching
	 * zero switches to state 5.
	 */
	public int health;
	/**
	 * Value that health is refilled to when the player loses a life by falling off the map. The
	 * constructor sets it only for kinds 0, 44 and 46.
	 */
	public int maxHealth;
	/**
	 * Shared by every instance; update takes one away on each fall death and does not restart the
	 * game once it reaches zero.
	 */
	public static int lives;
	/**
	 * Once true, isRemovable reports the entity as done. Death countdowns, spent bullets and
	 * opened kind 2 props set it.
	 */
	public boolean removable = false;
	/**
	 * Suppresses draw only; animation and collision continue.
	 */
	public boolean hidden;
	public boolean facingRight = false;
	public boolean flipped = false;
	// Screen position (world position minus camera)
	public int hitX, hitY;
	// Sprite sheet and current animation state
	public Sprite animation;
	/**
	 * Index of the animation within the Sprite. -1 means none, which makes draw, wrapFrame and
	 * animationLength do nothing.
	 */
	public int animId;
	/**
	 * Frame within animId, advanced by advanceFrame and reset to 0 by startAnimation.
	 */
	private int frame;
	/**
	 * Passes left after the current one: a negative value loops forever, zero finishes at the last
	 * frame.
	 */
	private int repeats;
	/**
	 * True when a counted animation has played out. startAnimation restarts a finished animation
	 * even when the id is unchanged.
	 */
	private boolean finished;
	
	// Movement parameters
	public boolean active = true;
	/**
	 * Pixels per frame while walking in state 1; crawling in state 7 uses half of it.
	 */
	public int chaseSpeed = 4;
	/**
	 * Pixels of immediate sideways shift per walkLeft/walkRight call while in the air.
	 */
	public int walkSpeed = 4;
	/**
	 * Pixels per frame of air drift in state 2 while movingLeft or movingRight is set.
	 */
	public int dashSpeed = 4;
	/**
	 * Starting vertical velocity for ground jumps, wall jumps and boss 44 leaps; negative is
	 * upward.
	 */
	public int jumpPower = -13;
	/**
	 * Velocity of an extra air hop; twice this value launches the player off a kind 14 prop.
	 */
	public int hopPower = -10;
	public int stompBounce = -8;
	// State machine; the meaning of each state depends on the kind.
    public int state;
    /**
     * Selects the one boundary clampPosition enforces: 0 top, 1 bottom, 2 left edge, 3 right edge.
     * Walking and crawling set 2 or 3 by direction.
     */
    public int clampMode = 0;
    /**
     * Set by every state change. While it is true, walk and crawl commands are ignored; idle,
     * stopCrawl and a finished animation in updateEnemy clear it.
     */
    public boolean stateChanged;
    // Motion scratch — purpose depends on kind.
    public boolean walkingRight;
	/**
	 * Frames since the last vertical reset. It feeds GameBase.sineStep to get the gravity added
	 * each frame, and it is zeroed on landing or when a jump starts.
	 */
	public int tickCount;
	/**
	 * Base vertical speed set by a jump or bounce. Each frame the sineStep term is added on top,
	 * and landing zeroes it.
	 */
	public int velocityY = 0;
	/**
	 * Frames spent in state 5: kinds 18, 20, 21 and 26 are removed at 100, the bosses at 80.
	 */
	public int deathCounter;
	/**
	 * Frames left before updateEnemy accepts another hit from the player; each hit sets it to 20.
	 */
	public int hitCooldown;
	/**
	 * Shared countdown: the player's invincibility, the blink pattern in render and the fall-off
	 * delay in update all read it.
	 */
	public int timer;
	/**
	 * Sideways knockback in pixels for non-player entities.
	 */
	public int recoilSpeed = 2;
	/**
	 * Upward knockback in pixels; updateEnemy uses half of it.
	 */
	public int recoilHeight = 10;
	/**
	 * Air hop counter for the player: a hop is allowed only while it is below 2. Ground and wall
	 * jumps set it to 2, a stomp bounce to 1, a hit to 0.
	 */
	public int phase;
	/**
	 * Set in state 2 when a wall is one pixel ahead, which turns the next jump into a wall jump.
	 * tryMoveX clears it after any unblocked move.
	 */
	public boolean turnAhead = false;
	/**
	 * Set by wall jumps and cleared by idle.
	 */
	public boolean turning = false;
	/**
	 * While true the player ignores handlePlayerContact and blinks in render. update clears it
	 * when timer runs out.
	 */
	private boolean invincible;
	/**
	 * Player knockback in pixels; half of it is the per-frame drift in state 5.
	 */
	public int recoilStep = 8;
	/**
	 * Set on every idle frame in state 0. The first rising frame in state 2 uses it up and skips
	 * the switch to animation 3 for that frame only.
	 */
	public boolean skipTurn;
	/**
	 * True during the countdown after the player falls below the map and before a life is taken.
	 */
	public boolean flashing = false;
	
	// Horizontal drift while in the air
	public boolean movingRight = false;
	public boolean movingLeft = false;
	// Set while a walk command is active; cleared by tutorial tiles.
	public boolean activated;
	
	/**
	 * hurt, flinched and pinned are cleared together: by update while flagTimer is zero, and when
	 * a state 3 animation ends.
	 */
	public boolean hurt = false;
	public boolean flinched = false;
	public boolean pinned = false;
	/**
	 * Frame countdown in update; it stops at zero and the three flags above are cleared on every
	 * frame it stays there.
	 */
	public int flagTimer;
	/**
	 * Result of the last isNearby check. For kinds 100–102 isNearby only reports it, and a 100
	 * bullet clears it when its animation 2 ends.
	 */
	public boolean inPlay;
	/**
	 * Signed sideways speed used after death: enemies drift by all of it each frame in state 5,
	 * the player by half of it.
	 */
	public int knockbackVelocity = 0;
	/**
	 * Countdown reused by kind: patrol turns, gap between shots, boss pauses, platform direction
	 * (its sign), bullet fuse and number of wraps.
	 */
	public int delay = 0;
	
	/**
	 * Index of the boss's move sequence: kind 44 cycles 0, 1, 2, and kind 46 cycles 0 to 3.
	 */
	public int pattern = 0;
	/**
	 * Step within the current boss pattern, reset to 0 whenever the pattern changes.
	 */
	public int subPhase = 0;
	
	public static int getLives() {
		return lives;
	}
	
	// True once flagged removable or fallen below the map
	public final boolean isRemovable() {
		if(this.removable) {
			return true;
		}
		// The margin is a quarter of GameConfig.centerY below the map's pixel height, smaller than
		// the half that update uses to take a life.
		if(this.posY > TileMap.getHeightPx() + (GameConfig.centerY >> 2)) {
			return true;
		}
		return false;
	}

	/**
	 * reset runs first and sets animation to null, so the Sprite has to be created after it. Kind
	 * 44 starts with 11 health and kind 46 with 8. Kind 0 gets only maxHealth 4, which is refilled
	 * on each lost life. Unless a caller sets health, other kinds start at 0, so their first hit
	 * floors at zero and kills them.
	 */
	public Enemy(int type)
	{
		reset();
		this.kind = type;
		this.animation = new Sprite();
		if(type==0){
			maxHealth=4;
		}else if(type==44){
			health=11;
			maxHealth=health;
		}else if(type==46){
			health=9;
			health-=1;
			maxHealth=health;
		}
	}
	
	
	// Hard reset — clears state, animation handle, and running flags in one go
	private void reset() {
		this.hitX = 0;
		this.hitY = 0;
		// With animId -1 and finished true, the first playAnimation always starts from frame 0.
		this.animId = -1;
		this.frame = 0;
		this.animation = null;
		this.repeats = 1;
		this.finished = true;
		this.active = true;
		this.pattern = 0;
		this.subPhase = 0;
		this.flashing = false;
	}
	
	// Soft reset — keeps the animation handle
	public final void softReset() {
		this.hitX = 0;
		this.hitY = 0;
		this.animId = -1;
		this.frame = 0;
		this.repeats = 1;
		this.finished = true;
		this.active = true;
		this.pattern = 0;
		this.subPhase = 0;
		this.timer = 0;
		this.flashing = false;
		// Unlike reset, this also ends invincibility and zeroes motion and jump state, so a reused
		// entity starts at rest with phase 0.
		this.invincible = false;
		this.phase = 0;
		this.velocityY = 0;
		this.tickCount = 0;
		this.turnAhead = false;
		this.movingLeft = false;
		this.movingRight = false;
	}
	
	// Loads sprite data into the current sprite
	public final void loadAnimation(String path) {
		// animation must not be null here. The constructor ensures that, and setAnimation can swap
		// in a shared Sprite.
		this.animation.load(path);
	}
	
	/**
	 * hitX/hitY hold screen coordinates. Each update method calls this with position minus camera
	 * at the start of the frame, and draw and findStandHeight depend on it.
	 */
	public final void setHitbox(int x, int y) {
		this.hitX = x;
		this.hitY = y;
	}
	
	// Attaches an already loaded Sprite and clears the current animation (-1).
	public final void setAnimation(Sprite anim) {
		this.animation = anim;
		// Passing -1 leaves frame as it is; draw shows nothing until playAnimation picks a valid
		// id.
		startAnimation(-1, -1);
	}
	
	// Start a new animation if needed. repeatCount -1 loops forever, 1 plays it once.
	
	public final void playAnimation(int animId) {
		// repeatCount -1 becomes repeats -2, which advanceFrame never counts down to zero, so the
		// animation never finishes.
		startAnimation(animId, -1);
	}
	
	/**
	 * Restarts only when the id differs or the previous run has finished, so calling it every
	 * frame with the same id keeps playing instead of snapping back to frame 0. repeats is
	 * repeatCount minus one: 1 gives 0 (one pass, then finished), 3 gives 2 (three passes).
	 */
	private void startAnimation(int animId, int repeatCount) {
		if (this.finished || animId != this.animId) {
			this.animId = animId;
			wrapFrame(0);
			this.repeats = repeatCount - 1;
			this.finished = false;
		}
	}
	
	// Clamps frame into the current animation's frame count.
	private int wrapFrame(int i) {
		// With no animation selected, frame is left untouched and -1 is returned.
		if (this.animId < 0) {
			return -1;
		}
		int length = animationLength();
		// Subtracts whole lengths: with a length of 6, 8 becomes 2.
		while (i > length) {
			i -= length;
		}
		this.frame = i;
		return i;
	}
	
	private int animationLength() {
		if (this.animId >= 0) {
			return this.animation.getFrameCount(this.animId);
		}
		return -1;
	}

	// render: wrapper so invincibility flashing can skip 1-in-3 / 1-in-5 frames — basic
	// visual hit feedback. Tied to timer so it auto-clears with invincible.
	public final void render() {
		// Skips drawing on frames whose timer is a multiple of 3 or 5. Over timer values 30 down
		// to 1 that hides 14 frames (10 multiples of 3 plus 6 of 5, minus the 2 shared), which
		// gives an uneven blink.
		if (this.invincible && (this.timer % 3 == 0 || this.timer % 5 == 0)) {
			return;
		}
		draw();
	}
	
	public final void draw() {
		// Draws at hitX/hitY, so setHitbox must already have run this frame; facingRight and
		// flipped are passed through to the Sprite.
		if (this.animId >= 0 && this.frame >= 0 && !this.hidden) {
			this.animation.drawFrame(GameBase.screen, this.hitX, this.hitY, this.facingRight, this.flipped, this.animId, this.frame);
			return;
		}
	}
	
	// Frame ticker — moves to next frame; get stuck at last frame on finish.
	public final void advanceFrame() {
		// The player's animation 3 stays on its last frame without using repeats or setting
		// finished, so it lasts as long as the state keeps it.
		if (this.kind == 0 && this.animId == 3) {
			if (this.frame < this.animation.getFrameCount(this.animId) - 1) {
				this.frame++;
			}
			return;
		}
		// At the last frame: with zero repeats left the animation is marked finished and holds
		// there; positive repeats are used up one per wrap; negative ones loop forever.
		if (this.frame < this.animation.getFrameCount(this.animId) - 1) {
			this.frame++;
			return;
		}
		if (this.repeats == 0) {
			this.finished = true;
			return;
		}
		if (this.repeats > 0) {
			this.repeats--;
		}
		this.frame = 0;
	}
	
	// Moves pixel by pixel; stops next to a wall and returns false.
	private boolean tryMoveX(int amount) {
		// Each step probes one pixel further at the leading clip edge, on both the top and bottom
		// rows, and the first blocked probe stops at the last free pixel. For amount 4 with a wall
		// at the third pixel, probes 1 and 2 pass, probe 3 blocks, and posX grows by 2. An amount
		// of 0 skips both loops and still clears turnAhead.
		boolean moveLeft = amount<0;
		boolean moveRight = amount>0;
		int checkX;
		int colFlags[];
		
		if(moveRight) {
			checkX = 1;
			int framePart=animation.getFramePart(this.animId, this.frame);
			colFlags = this.animation.getClipBounds(framePart, facingRight, flipped);
			for(int step = amount; step != 0; step--) {
				if(isBlocked(posX+checkX+colFlags[2],posY+colFlags[1],3)||
						isBlocked(posX+checkX+colFlags[2],posY+colFlags[3],3)) {//right top to right down
					// Stopping against a wall also ends air drift in that direction.
					movingRight=false;
					posX+=checkX-1;
					return false;
				}
				checkX++;
			}
		}
		if(moveLeft) {
			checkX = -1;
			int framePart=animation.getFramePart(this.animId, this.frame);
			colFlags = this.animation.getClipBounds(framePart, facingRight, flipped);
			for(int step = amount; step != 0; step++) {
				if(isBlocked(posX+checkX+colFlags[0],posY+colFlags[1],2)||
						isBlocked(posX+checkX+colFlags[0],posY+colFlags[3],2)) {//left top to left down
					movingLeft=false;
					posX+=checkX+1;
					return false;
				}
				checkX--;
			}
		}
		posX+=amount;
		// A full move means no wall was reached, so any pending wall jump is dropped.
		turnAhead=false;
		return true;
	}

	
	// Moves pixel by pixel; stops on the floor or under a ceiling and returns false.
	private boolean tryMoveY(int amount) {
		// Downward probes test two points 5 pixels either side of posX at posY, so posY is the
		// entity's feet; upward probes test the clip box top. When blocked, posY moves to the last
		// free pixel and false is returned, which think and applyGravity treat as landing or a
		// head bump.
		boolean moveUp = amount<0;
		boolean moveDown = amount>0;
		int checkY;
		int colFlags[];
		if(moveDown) {
			checkY = 1;
			int framePart=animation.getFramePart(this.animId, this.frame);
			colFlags = animation.getClipBounds(framePart, facingRight, flipped);
			for(int step = amount; step != 0; step--) {
				if(isBlocked(posX-5,posY+checkY,0)||isBlocked(posX+5,posY+checkY,0)) {
					posY+=checkY-1;
					return false;
				}
				checkY++;
			}

		}
		if(moveUp) {
			checkY = -1;
			int framePart=animation.getFramePart(this.animId, this.frame);
			colFlags = animation.getClipBounds(framePart, facingRight, flipped);
			for(int step = amount; step != 0; step++) {
				if(isBlocked(posX-5,posY+checkY+colFlags[1],1)||isBlocked(posX+5,posY+checkY+colFlags[1],1)) {
					posY+=checkY+1;
					return false;
				}
				checkY--;
			}
		}
		posY+=amount;
		return true;
	}
	
	// Screen height to stand on (or bump against from below) on another entity, -1 if none.
	private int findStandHeight(Enemy enemy, int amount) {
		// Works entirely in screen coordinates from hitX/hitY, so both entities must have been
		// synced by setHitbox this frame; think adds TileMap.camY back to the result.
		int amountUp=0;
		int amountDown = 0;
		int standHeight=0;
		// An amount of zero counts as downward, but its probe loop then runs no steps and the
		// method returns -1.
		if(amount < 0) {
			amountUp=1;
		}
		if(amount >= 0) {
			amountDown=1;
		}
		int checkY;
		int colFlags[];
		if(amountDown!=0) {
			
			// Kind 2 entities cannot be landed on from above; they only act as ceilings.
			if(enemy.kind==2) {
				return -1;
			}
			checkY = 1;
			int framePart=animation.getFramePart(this.animId, this.frame);
			colFlags = animation.getClipBounds(framePart, facingRight, flipped);
			int collideX = hitX;
			int collideY = hitY;
			
			int enemyX = enemy.hitX;
			int enemyY = enemy.hitY;
			int enemyFramePart = enemy.animation.getFramePart(enemy.animId, enemy.frame);
			int otherColFlags[] = enemy.animation.getClipBounds(enemyFramePart, enemy.facingRight, enemy.flipped);

			// Feet more than two pixels past the other's top mean this entity is beside or inside
			// it, not above, so it cannot land.
			if (collideY-2 > otherColFlags[1]+enemyY)
				return -1;
			for(int step = amount; step != 0; step--) {
				// Probes a 10-pixel-wide strip under the feet, one pixel further each step,
				// against the other's clip box. A hit returns the other's top edge as the new
				// screen-space hitY.
				if(intersects(collideX-5, collideY+checkY, collideX+5, collideY+checkY+1, enemyX+otherColFlags[0], enemyY+otherColFlags[1], enemyX+otherColFlags[2], enemyY+otherColFlags[3])){
					standHeight = enemyY + otherColFlags[1];
					return standHeight;
				}
				checkY++;
			}

		}
		if(amountUp!=0) {	
			// Upward contact is checked only against kind 2.
			if(enemy.kind!=2) {
				return -1;
			}
			checkY = -1;
			int framePart=animation.getFramePart(this.animId, this.frame);
			colFlags = animation.getClipBounds(framePart, facingRight, flipped);
			
			int collideX = hitX;
			int collideY = hitY;
			int enemyX = enemy.hitX;
			int enemyY = enemy.hitY;
			int enemyFramePart = enemy.animation.getFramePart(enemy.animId, enemy.frame);
			int otherColFlags[] = enemy.animation.getClipBounds(enemyFramePart, enemy.facingRight, enemy.flipped);
			// The head must start above the other's hitY for a bump to count.
			if(collideY + colFlags[1]+1 < enemyY){
				
				for(int step = amount; step != 0; step++) {
					if(intersects(collideX-5, collideY+colFlags[1]+checkY, collideX+5, collideY+colFlags[1]+checkY-1, enemyX+otherColFlags[0], enemyY+otherColFlags[1], enemyX+otherColFlags[2], enemyY+otherColFlags[3])){
						// Gives the hitY that puts the head one pixel below the other's bottom:
						// with enemyY 100, bottom offset 16 and own top offset -32, the result is
						// 100 + 16 + 32 + 1 = 149, and the head sits at 117.
						standHeight = enemyY + otherColFlags[3]-colFlags[1]+1;
						return standHeight;
					}
					checkY--;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Edges are inclusive, so boxes that share only a border count as overlapping.
	 */
	private static boolean intersects(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
		return (aRight >= bLeft && aBottom >= bTop && aLeft <= bRight && aTop <= bBottom);
	}
	
	/**
	 * True when at least one of the two tiles 5 pixels either side of posX at the feet has flag 0;
	 * false only when both flags are non-zero. Walking undoes its step when this is true.
	 */
	private boolean hasGroundAhead() {
		boolean result = false;
		if(TileMap.getTileFlag(posX-5,posY) != 0 && TileMap.getTileFlag(posX+5,posY) !=0) {
			result = false;
		}else {
			System.out.println("踩着地");
			result = true;
		}
		return result;
	}
	
	// True when blocked sideways or when there is no floor one step ahead.
	private boolean hitsWall() {
		// Checks only the facing side. First the sideways probes at the clip top and bottom one
		// pixel outside the box, then downward probes just below those rows. The result is true if
		// either sideways probe blocks or if neither downward probe does.
		boolean result = false;
		if(facingRight) {
			int colFlags[];
			int framePart=animation.getFramePart(this.animId, this.frame);
			colFlags = animation.getClipBounds(framePart, facingRight, flipped);
			if(!isBlocked(posX+1+colFlags[2],posY+colFlags[1],3)&&
					!isBlocked(posX+1+colFlags[2],posY+colFlags[3],3)) {//right top to right down
				if(!isBlocked(posX+1+colFlags[2],posY+colFlags[1]+1,0)&&
						!isBlocked(posX+1+colFlags[2],posY+colFlags[3]+1,0)) {
					result = true;
				}
				
					
			}else {
				result = true;
			}
		}else {
			int colFlags[];
			int framePart=animation.getFramePart(this.animId, this.frame);
			colFlags = animation.getClipBounds(framePart, facingRight, flipped);
			if(!isBlocked(posX-1+colFlags[0],posY+colFlags[1],2)&&
					!isBlocked(posX-1+colFlags[0],posY+colFlags[3],2)) {//left top to left down
				if(!isBlocked(posX-1+colFlags[0],posY+colFlags[1]+1,0)&&
						!isBlocked(posX-1+colFlags[0],posY+colFlags[3]+1,0)) {
					result = true;
				}
					
				
			}else {
				result = true;
			}
		}
		
		return result;
	}
	
	// handlePlayerContact: this entity is hit by attacker — lose health, get knocked
	// back away from target and switch state.
	public final boolean handlePlayerContact(Enemy attacker, Enemy target)
	{
		boolean inflictedDamage = false;
		if(this.kind==0){
			// Invincibility and the dead state 5 make the player ignore further contact.
			if(invincible||state==5) {
				return false;
			}else {
				// Tests the attacker's collision bounds against this entity's clip bounds.
				if(intersects(attacker)) {
					health--;
					health = health < 0 ? 0 : health;

						// Knockback goes away from attacker, based on target's x.
						// recoilStep is 8 pixels sideways and recoilHeight is 10 up.
						if(target.posX >= attacker.posX ) {
							tryMoveX(recoilStep);
							tryMoveY(-recoilHeight);
							// State 5 later drifts by half of this, 4 pixels per frame.
							knockbackVelocity=recoilStep;
						}else {//left
							tryMoveX(-recoilStep);
							tryMoveY(-recoilHeight);
							knockbackVelocity=-recoilStep;
						}
					if(health == 0) {
						// With active false, isBlocked no longer reports tiles, so the dead player
						// falls through the map until update's fall-off countdown takes a life,
						// and update sets active again then.
						setState(5, 8);
						active = false;
					}else {
						// Starts 30 frames of invincibility, counted down in update and shown by
						// the blink in render. phase 0 allows two air hops again.
						timer=30;
						invincible = true;
						velocityY = 0;
						phase = 0;
						tickCount = 0;
						// target plays animation 7 once, in state 4.
						target.setStateTimed(4, 7, 1);
					}
					inflictedDamage = true;
				}
			}
		}else{
			// Other kinds recoil recoilSpeed pixels (2 by default) away from the attacker and
			// report no damage, so the result is true only for the player.
			if(intersects(attacker)){
				health--;
				health = health < 0 ? 0 : health;
					if(attacker.posX <= target.posX ) {
						tryMoveX(recoilSpeed);
						tryMoveY(-recoilHeight);
					}else {
						tryMoveX(-recoilSpeed);
						tryMoveY(-recoilHeight);
					}
					
				if(health<=0){
					// Death uses state 5 with animation 0; a hit it survives plays animation 4
					// once in state 3.
					setState(5, 0);
				}else{
					setStateTimed(3,4,1);
				}
			}
		}
		return inflictedDamage;
	}

	// collidesWith: AABB overlap wrapper — thin veil over intersectsSimple
	public final boolean collidesWith(Enemy other){
		boolean collision = false;
		if (intersectsSimple(other))
			collision = true;
		return collision;
	}
	/**
	 * Tile flags 0 and 2 are solid from every side. The method also has side effects: a kind 100
	 * bullet lands here, and for the player, trigger and tutorial tiles are acted on during any
	 * probe that was not blocked.
	 */
	private boolean isBlocked(int x, int y, int direction) {
		if(!active) return false;
		//collision of up
		if(direction == 1) {
			// Probes more than 30 pixels above the map top count as ceiling.
			if(y < -30) {
				return true;
			}
			// Solid tiles
			if(TileMap.getTileFlag(x,y) == 0||(TileMap.getTileFlag(x,y)) == 2) {
				return true;
			}
		}
		//collision of down
		if(direction == 0) {
			// Beyond the map's horizontal extent there is always floor.
			if(x < 0 || x >= TileMap.getWidthPx()) {
				return true;

			}
			
			if(TileMap.getTileFlag(x,y) == 0 || TileMap.getTileFlag(x,y) == 2) {
				// A kind 100 entity in animation 0 that touches solid floor switches to animation
				// 1. Its 50-tick delay is then counted down in updateBullet.
				if(kind==100&&animId==0){
				    playAnimation(1);
				    delay=50;
                    }
				return true;
			}
			
			// Platform tile: only its top row blocks
			if(TileMap.getTileFlag(x,y) == 1&&TileMap.getTileFlag(x,y-1)!=1) {
				return true;
			}
			// Kind 46 finds floor anywhere in the upper half of the map, so it cannot fall while
			// its feet are above the midpoint.
			if(kind==46&&y<=TileMap.getHeightPx()/2){
				return true;
			}
		}
		//collision of left
		if(direction == 2) {
			// The player is held inside the map sideways except while a screen transition is
			// running.
			if(kind==0&&(x<0)&&GameScreen.transitionTimer<=0) {
				return true;
			}
			if(((TileMap.getTileFlag(x,y)==0)||(TileMap.getTileFlag(x,y)==2))) {
				return true;
			}
		}
		
		//collision of right
		if(direction == 3) {
			if(kind==0&&(x>TileMap.getWidthPx())&&GameScreen.transitionTimer<=0) {
				return true;
			}
			if(((TileMap.getTileFlag(x,y)==0)||(TileMap.getTileFlag(x,y)==2))) {
				return true;
			}

		}
		
		// Trigger tiles touched by the player
		if(kind==0){
			// Trigger tiles fire only once. levelCleared stays set, which blocks further triggers
			// until it is cleared elsewhere.
			if(!GameScreen.levelCleared&&GameScreen.transitionTimer<=0){
				// These checks run for probes in all four directions, but only when the probe was
				// not blocked.
				if(TileMap.getTileFlag(x,y)==3) {
					GameScreen.levelCleared=true;
				}else if((TileMap.getTileFlag(x,y)>=52)&&(TileMap.getTileFlag(x,y)<=61)){
					// Flags 52 to 61 request an exit and store the flag minus 52; flag 55, for
					// example, stores 3.
					GameScreen.exitRequested = true;
					GameScreen.savedLevel = (TileMap.getTileFlag(x,y))-52;
				}
			}
		
				// Each tutorial tile fires only at its matching tutorialIndex and only while no
				// tutorial mode is running. Clearing activated makes state 1 idle and state 7
				// crouch on the next update.
				if(GameScreen.tutorialMode==0&&GameScreen.tutorialActive){
					if(TileMap.getTileFlag(x,y)==48&&GameScreen.tutorialIndex==0) {
						GameScreen.tutorialMode = 1;
						GameScreen.tutorialTimer = 0;
						this.activated = false;
					}
					else if(TileMap.getTileFlag(x,y)==49&&GameScreen.tutorialIndex==3) {
						GameScreen.tutorialMode = 2;
						GameScreen.tutorialTimer = 0;
						this.activated = false;
					}else if(TileMap.getTileFlag(x,y)==50&&GameScreen.tutorialIndex==4) {
					GameScreen.tutorialMode = 2;
					GameScreen.tutorialTimer = 0;
					this.activated = false;
					}else if(TileMap.getTileFlag(x,y)==51&&GameScreen.tutorialIndex==5) {
						GameScreen.tutorialMode = 2;
						GameScreen.tutorialTimer = 0;
						this.activated = false;
					}
				}


		}
			
		return false;
	
	}

	// think: applies gravity; the player also lands on props and moving platforms.
	private void think(GameScreen gameScreen)
	{
		int velocity = 0;
		int velocityYnext = 0;
		int standingHeight = -1;
		
	    // Gravity grows with time since the last reset: tickCount goes into GameBase.sineStep, and
	    // a quarter of the result is added to velocityY.
	    this.tickCount++;
	    velocity = GameBase.sineStep(this.tickCount) >> 2;
		velocityYnext = this.velocityY + velocity;
		if(kind == 0){
			// Only entities that pass isNearby are tested, and that check also refreshes their
			// inPlay flags.
			for(int i = 0; i < GameScreen.machines.size(); i++){
				Enemy targetEnemy = (Enemy)(GameScreen.machines.elementAt(i));
				if(targetEnemy.isNearby(this)){
					// Kinds 2, 5 and 40–43 are plain platforms; the first one that supports the
					// player ends the scan.
					if(targetEnemy.kind == 5 || targetEnemy.kind == 40 || targetEnemy.kind == 41 || targetEnemy.kind == 42 || targetEnemy.kind == 43 || targetEnemy.kind == 2){
						standingHeight = findStandHeight(targetEnemy, velocityYnext);

						if(standingHeight != -1){
							// standingHeight is in screen space, so camY is added back to get the
							// world position of the feet.
							posY = standingHeight + TileMap.camY;
							setHitbox(hitX, standingHeight);
							tickCount = 0;
							velocityY = 0;

							// Landing from a jump ends air drift and returns the player to idle.
							if(state == 2){
								movingRight = false;
								movingLeft = false;
								idle();
							}
							// horizontal platforms carry the player along
							if(targetEnemy.kind == 41 || targetEnemy.kind == 43){
								// Moves 1 pixel the way the platform is going, given by the sign
								// of its delay, matching its own step in updateItem.
								tryMoveX(targetEnemy.delay > 0 ? 1 : -1);
							}
							break;
						
						}
						
					}else if(targetEnemy.kind == 14){
						// Kind 14 acts as a spring. Landing on its animation 7 starts 8 once;
						// while it shows 9 the player is launched with twice hopPower, -20 by
						// default. The scan does not stop here, so later entities are still
						// tested.
						standingHeight = findStandHeight(targetEnemy, velocityYnext);
						if(standingHeight != -1){
							posY = standingHeight + TileMap.camY;
							setHitbox(hitX, standingHeight);
							tickCount = 0;
							velocityY = 0;
							velocityYnext = 1;
							if(state == 2){
								movingRight = false;
								movingLeft = false;
								idle();
							}
							if(targetEnemy.animId == 7){
								targetEnemy.startAnimation(8, 1);
							}else if(targetEnemy.animId == 9){
                                // bounce off
                                this.phase = 2;
                                this.velocityY = this.hopPower*2;
                                this.tickCount = 0;
                                this.state = 2;
                                this.stateChanged = true;
                            }
						}
					}else if(targetEnemy.kind == 6){
						// Kind 6 is a pressable prop: landing on animation 4 starts 5 once.
						standingHeight = findStandHeight(targetEnemy, velocityYnext);
						if(standingHeight != -1){
							posY = standingHeight + TileMap.camY;
							setHitbox(hitX, standingHeight);
							tickCount = 0;
							velocityY = 0;
							velocityYnext = 0;
							if(state == 2){
								movingRight = false;
								movingLeft = false;
								idle();
							}
							if(targetEnemy.animId == 4){
								targetEnemy.startAnimation(5, 1);
							}else if(targetEnemy.animId == 6){
								// Landing during 6 restarts 5 at frame 8 minus the current one;
								// frame 3, for example, becomes frame 5.
								int adjust = 8 - targetEnemy.frame;
								targetEnemy.startAnimation(5, 1);
								targetEnemy.wrapFrame(adjust);
							}
						}
					
					}
				}
			}
		}

		// Without support from an entity, tile gravity applies; a blocked move means landing or a
		// head bump and resets the fall.
		if(standingHeight == -1)
	    	if(!tryMoveY(velocityYnext)){
	    		tickCount = 0;
	    		velocityY = 0;
	    		if(kind == 0){
	    			if(state == 2){
	    		      	movingRight = false;
	    		       	movingLeft = false;
	    		    	idle();
	    			}
				}
	       }
		// The player's animation follows vertical direction: 4 while falling, 3 while rising. In
		// state 0, more than 1 pixel of downward motion means it has walked off a ledge, which
		// switches to state 2.
		if(kind == 0){
			if(state == 2){
				if(velocityYnext > 0){
					setState(2, 4);
				}else{
					if(this.skipTurn){
						this.skipTurn = false;
					}else{
						setState(2, 3);
					}
				}
			}else if(state == 0){
				if(velocityYnext > 1){
					setState(2, 4);
				}
				this.skipTurn = true;
			}
		}

	}
	// Applies gravity
	private void applyGravity(){
	    this.tickCount++;
	    int velocity = GameBase.sineStep(this.tickCount) >> 2;
		int velocityYnext = this.velocityY + velocity;
		// Same gravity as think but without the platform scan; enemies and falling bullets use it.
		if(!tryMoveY(velocityYnext)){
    		this.tickCount = 0;
    		this.velocityY = 0;
    		if(kind == 0){
    			if(state == 2){
    		      	this.movingRight = false;
					this.movingLeft = false;
    		    	idle();
    			}
			}else if(kind==44) {
				// Boss 44 ends a leap on landing: state 7 goes back to state 1 with animation 0,
				// and stateChanged is cleared directly.
				if(this.state==7){
					this.movingRight = false;
					this.movingLeft = false;
					this.stateChanged=false;
					this.state=1;
					playAnimation(0);
				}
			}
		}else{
			// A falling boss 44 enters state 7 with animation 3 unless it is dying, so stepping
			// off an edge also counts as a leap.
			if(kind==44){
				if(velocityYnext > 0&& this.state != 5){
					setState(7, 3);
				}
			}

		}
		
	}
	
	// update: per-frame update for the player — physics, falling off the map
	// and the state machine.
	public final void update(GameScreen gameScreen)
	{
		int maxCameraPosY;
		// flagTimer counts down to zero and stays there; the three flags are cleared on every
		// frame at zero.
		if(flagTimer>0) {
			flagTimer--;
		}
		if(flagTimer==0){
			hurt=false;
			flinched=false;
			pinned=false;
		}
		// Sync screen position to camera, so rendering aligns across scrolling
		setHitbox(this.posX - TileMap.getCamX(), this.posY - TileMap.getCamY());
		// think needs the hitbox that was just synced, because its platform checks work in screen
		// space.
		think(gameScreen);

		// Keeps the entity inside the level bounds
		clampPosition();
		
		// timer is shared by invincibility and the fall-off countdown below, and both count it
		// down.
		if(invincible) {
			timer--;
			if(timer <= 0) {
				invincible = false;
			}
		}
		// Once the player is below the map by half of GameConfig.centerY, and no exit is pending,
		// a fall death starts. The first frame sets a 30-frame timer, later frames count it down,
		// and on the 31st later frame a life is lost and startNewGame restarts play.
		maxCameraPosY = TileMap.getHeightPx() + (GameConfig.centerY>>1);
		if(this.posY > maxCameraPosY && !GameScreen.exitRequested) {
			if(!flashing) {
				flashing = true;
				timer=30;
				// On the last life the first frame returns early and skips the state machine for
				// that frame.
				if(lives==1) {
					return;
				}
			}else {
				timer--;
				if(timer < 0) {
					flashing = false;
					
					if(!active) {
					 active=true;
	                }

					// health is refilled before the restart; at zero lives startNewGame is not
					// called.
					lives--;
					health = maxHealth;
					if(lives <= 0) {
						return;
					}
					gameScreen.startNewGame();
							
						
					}

				}
			}
			// State 0 is what idle sets. 1 walks, 2 is airborne, 3 and 4 play an animation and
			// then idle, 5 is dead, 6 crouches, 7 crawls.
			switch (this.state) {					
			case 0:
				break;

			case 1:
				// Without an active walk command, walking ends.
				if(!activated) {
					idle();
					return;
				}else {					
					int chaseAccel = this.chaseSpeed;
					if (this.walkingRight) {
						// Animation 1 with one pass starts again each time it finishes, because
						// startAnimation restarts finished animations.
						startAnimation(1, 1);
						this.facingRight = true;
						tryMoveX(chaseAccel);
                        // The step is undone when hasGroundAhead is true. Otherwise scrollFlags[3]
                        // is raised and clampMode 3 makes clampPosition enforce the right edge.
                        if(hasGroundAhead())
                        {
                            tryMoveX(-chaseAccel);
                        }else {//no collision
                    		TileMap.scrollFlags[3]=true;
                    		clampMode = 3;
                        }
					}else {
						startAnimation(1, 1);
						this.facingRight = false;
						tryMoveX(-chaseAccel);
						if(hasGroundAhead()){
                            tryMoveX(chaseAccel);
                        }else {//no collision
                    		TileMap.scrollFlags[2]=true;
                    		clampMode = 2;
                        }
					}
					break;
				
				}
			

			case 2:
                // Wall-jump check: sideways probes one pixel past the facing edge, one 30 pixels
                // below the clip top and one at the bottom.
                if(this.facingRight){
                    int framePart=animation.getFramePart(this.animId, this.frame);
                    int colFlags[] = animation.getClipBounds(framePart, this.facingRight, this.flipped);
                    if(isBlocked(posX+1+colFlags[2],posY+colFlags[1]+30,3)||
							isBlocked(posX+1+colFlags[2],posY+colFlags[3],3)) {//right top to right down
						this.turnAhead = true;										
					}else {
                        this.turnAhead = false;
                        
                    }
                        
                }else{
                    int framePart=animation.getFramePart(this.animId, this.frame);
                    int colFlags[] = animation.getClipBounds(framePart, this.facingRight, this.flipped);
                    if(isBlocked(posX-1+colFlags[0],posY+colFlags[1]+30,2)||
							isBlocked(posX-1+colFlags[0],posY+colFlags[3],2)) {//left top to left down
						this.turnAhead = true;
					}else {
                        this.turnAhead = false;
                    }

                }
                // Drift continues each frame until a wall stops it or a landing clears the flags.
                if(this.movingRight){
                    tryMoveX(dashSpeed);
                }
                if(this.movingLeft){
                    tryMoveX(-dashSpeed);
				}
				break;

			case 3:
				// Plays the hit animation to its end, then clears the hurt flags and returns to
				// idle.
				if(this.finished) {
					if(hurt) {
						hurt = false;
					}
					if(flinched) {
						flinched = false;
					}
					if(pinned) {
						pinned = false;
					}
					idle();
					return;
				}
				break;

			case 4:
				if(this.finished) {
					idle();
					return;
				}
				break;

            case 5:
                // Integer halving: 8 gives 4 pixels per frame, -8 gives -4.
                tryMoveX(this.knockbackVelocity / 2);//knockback
                break;

			case 7:
			{
				// When the command is cleared the player crouches instead of going idle.
				if(!activated) {
					stopCrawl();
					return;
				}
				// Crawl speed is half of chaseSpeed, 2 pixels at the default 4, with animation 6.
				int halfSpeed = this.chaseSpeed / 2;
				if (this.walkingRight) {
					startAnimation(6, 1);
					this.facingRight = true;
					tryMoveX(halfSpeed);
					if(hasGroundAhead()) {
						tryMoveX(-halfSpeed);
					}else {//no collision
						TileMap.scrollFlags[3]=true;
						clampMode = 3;
					}
				}else {
					startAnimation(6, 1);
					this.facingRight = false;
					tryMoveX(-halfSpeed);
					if(hasGroundAhead()) {
						tryMoveX(halfSpeed);
					}else {//no collision
						TileMap.scrollFlags[2]=true;
						clampMode = 2;
					}
				}
				break;
			}
			default:
				break;
				
			}	
	}
	
	/**
	 * Works only from idle: plays animation 5 once and enters state 6, which update leaves alone
	 * until endCrouch.
	 */
	public final void startCrouch(){
	    if(this.state != 0){
	        return;
	    }
		startAnimation(5, 1);
	    this.state = 6;
    }
	
	/**
	 * Ignored while stateChanged is set, so it cannot interrupt a jump or a hit; otherwise it
	 * starts state 7 facing left.
	 */
	public final void startCrawlLeft(){
	    if(this.stateChanged){
	        return;
	    }
    	this.activated = true;
        this.state = 7;
	    this.walkingRight = false;
        this.stateChanged = true;
	}
	
	/**
	 * Mirror of startCrawlLeft, facing right.
	 */
	public final void startCrawlRight(){
	    if(this.stateChanged){
	        return;
	    }
		this.activated = true;
        this.state = 7;
	    this.walkingRight = true;
        this.stateChanged = true;
	}
	
	/**
	 * Leaves only state 6, going straight to the idle animation without touching stateChanged.
	 */
	public final void endCrouch(){
	    if(this.state != 6){
	        return;
	    }
		
		playAnimation(0);
	    this.state = 0;
    }
	
	// Jump; in the air a press gives another hop, or a wall jump when against a wall.
	public final void jump()
	{
        // In the air with turnAhead set, the jump turns away from the wall, starts drift in the
        // new direction and uses the full jumpPower; phase 2 then rules out further hops.
        if(this.state == 2){
            if(this.turnAhead){
                if(this.facingRight){
                    this.movingLeft = true;
                    this.facingRight = false;
		            this.phase = 2;
		            this.velocityY = this.jumpPower;
		            this.tickCount = 0;
		            this.turnAhead = false;
					this.turning = true;
                }else{
                    this.movingRight = true;
                    this.facingRight = true;
		            this.phase = 2;
		            this.velocityY = this.jumpPower;
		            this.tickCount = 0;
		            this.turnAhead = false;
					this.turning = true;
                }
            }else{
                // Otherwise each press while phase is below 2 adds a hopPower hop. After a stomp
                // bounce (phase 1) one hop remains; after a ground jump none do.
                if(this.phase < 2){
					this.velocityY = this.hopPower;
					this.tickCount = 0;
					this.phase++;
                }
            }
        }else{
		    // From the ground, a full jump starts with phase 2 and marks the state changed, which
		    // blocks walk commands until landing.
		    this.phase = 2;
		    this.velocityY = this.jumpPower;
		    this.tickCount = 0;
		    this.state = 2;
        	this.stateChanged = true;
        }
	}
	
	/**
	 * Affects only an airborne player. phase 1 leaves one hop, so a stomp can be followed by a
	 * single air hop.
	 */
	private void setVelocityY(int velocity){
		if(this.state == 2){
			this.velocityY = velocity;
		    this.tickCount = 0;
		    this.phase = 1;
		}
	}
	
	// Jump to the right.
	public final void jumpRight()
	{
        if(this.state == 2){
            // Pressing right while drifting left cancels the drift and turns right before the hop
            // or wall-jump check.
            if(this.movingLeft){
                this.movingLeft = false;
                this.facingRight = true;
            }
            // Without a wall ahead this is an ordinary hop, limited by phase.
            if(!this.turnAhead){
                if(this.phase < 2){
					this.velocityY = this.hopPower;
					this.tickCount = 0;
					this.phase++;
                }
            }else{
                if(this.facingRight){
                    this.movingLeft = true;
                    this.facingRight = false;
		            this.phase = 2;
		            this.velocityY = this.jumpPower;
		            this.tickCount = 0;
		            this.turnAhead = false;
					this.turning = true;
                }else{
                    this.movingRight = true;
                    this.facingRight = true;
		            this.phase = 2;
		            this.velocityY = this.jumpPower;
		            this.tickCount = 0;
		            this.state = 2;
		            this.stateChanged = true;
                }
            }
        }else{
        	// From the ground: a full jump with rightward drift.
        	this.movingRight = true;
        	this.facingRight = true;
		    this.phase = 2;
		    this.velocityY = this.jumpPower;
		    this.tickCount = 0;
		    this.state = 2;
        	this.stateChanged = true;
        }
	}
	
	// Jump to the left.
	public final void jumpLeft()
	{
        // Mirror of jumpRight: pressing left cancels rightward drift first, then hops or
        // wall-jumps.
        if(this.state == 2){
            if(this.movingRight){
                this.facingRight = false;
                this.movingRight = false;
            }
            if(!this.turnAhead){
                if(this.phase < 2){
					this.velocityY = this.hopPower;
					this.tickCount = 0;
					this.phase++;
                }
            }else{
                if(!this.facingRight){
                    this.movingRight = true;
                    this.facingRight = true;
		            this.phase = 2;
		            this.velocityY = this.jumpPower;
		            this.tickCount = 0;
		            this.turnAhead = false;
					this.turning = true;
                }else{
                	this.movingLeft = true;
                	this.facingRight = false;
		            this.phase = 2;
		            this.velocityY = this.jumpPower;
		            this.tickCount = 0;
		            this.state = 2;
		            this.stateChanged = true;
                }
            }
        }else{
        	this.movingLeft = true;
        	this.facingRight = false;
		    this.phase = 2;
		    this.velocityY = this.jumpPower;
		    this.tickCount = 0;
		    this.state = 2;
        	this.stateChanged = true;
        }

	}
	
	// Walk left; while jumping it steers in the air.
	public final void walkLeft()
	{
        // In the air this shifts walkSpeed pixels at once, unless the player is already drifting
        // left.
        if(this.state == 2){
            if(!this.movingLeft){
                tryMoveX(-this.walkSpeed);
                this.facingRight = false;
            }
        }
	    // A jump sets stateChanged, so in the air the walk itself is skipped. On the ground state
	    // 1 starts once and the command is ignored until idle clears stateChanged.
	    if(this.stateChanged){
	        return;
	    }
		this.activated = true;
        this.state = 1;
	    this.walkingRight = false;
        this.stateChanged = true;
	}
	
	// Walk right; while jumping it steers in the air.
	public final void walkRight()
	{
        if(this.state == 2){
            if(!this.movingRight){
                tryMoveX(this.walkSpeed);
                this.facingRight = true;                
            }
        }
        if(this.stateChanged){
            return;
        }
		this.activated = true;
        this.state = 1;
        this.walkingRight = true;
        this.stateChanged = true;
	}
	
	/**
	 * Loops the animation and marks the state changed, which blocks walk and crawl commands until
	 * idle or a finished animation clears it.
	 */
	public final void setState(int state, int animId) {
	    this.state = state;
	    playAnimation(animId);
        this.stateChanged = true;
	}
	
	/**
	 * Plays animTimes passes, so finished can end the state later.
	 */
	private void setStateTimed(int state, int animId, int animTimes) {
		this.state = state;
		startAnimation(animId, animTimes);
		this.stateChanged = true;
	}
	
	/**
	 * Clearing stateChanged accepts movement commands again; zeroing tickCount restarts gravity.
	 */
	public final void idle() {
		this.stateChanged = false;
		this.turning = false;
		this.state = 0;
		playAnimation(0);
		this.tickCount = 0;
	}
	
	/**
	 * Drops to crouch state 6 with animation 5 looping.
	 */
	private void stopCrawl() {
		this.stateChanged = false;
		this.state = 6;
		playAnimation(5);
	}
	
	/**
	 * Enforces only the boundary chosen by clampMode; the side edges use the current frame's clip
	 * box. In mode 3 with a map 640 wide and a right offset of 12, posX is held at 628 at most.
	 * Side clamping pauses during a screen transition.
	 */
	private void clampPosition() {	
		int colFlags[];
		int framePart=animation.getFramePart(this.animId, this.frame);
		colFlags = this.animation.getClipBounds(framePart, this.facingRight, this.flipped);
		if (clampMode == 0) {
			if (posY < 0) {
				posY = 0;
				return;
			}
		}else if(clampMode == 1) {
			if(posY >TileMap.getHeightPx()){
				posY = TileMap.getHeightPx();
				return;
			}
			
		}else if(clampMode == 2){
			if(GameScreen.transitionTimer<=0) {
				if (posX +colFlags[0] < 0) {
				    posX = 0 - colFlags[0];
					return;
				}
			}
		}else if(clampMode == 3){
			if(GameScreen.transitionTimer<=0) {
				if (posX + colFlags[2] > TileMap.getWidthPx()) {
					posX = TileMap.getWidthPx() - colFlags[2];
					return;
				}
			}
		}
	}
	
	/**
	 * In think the player is the argument, so inPlay records whether this entity is close to the
	 * player.
	 */
	public final boolean isNearby(Enemy entity)
	{
		if(this.kind == 100||this.kind == 101||this.kind == 102){
			// Kinds 100–102 report whatever inPlay holds. Kinds 44 and 46 always count as
			// nearby.
			return inPlay;
		}else if(this.kind==44||this.kind==46){
			inPlay=true;
			return inPlay;
		}
		boolean nearby = false;
		// Counts as nearby within a screen width plus 32 pixels horizontally. inPlay records
		// the result.
		if(Math.abs(entity.posX - this.posX) > GameConfig.screenWidth + 32){
			nearby = false;
			inPlay = false;
		}
		else{
			nearby = true;
			inPlay = true;
		}
		return nearby;
	}
	
	// updateEnemy — per-frame enemy update: takes hits from the player and runs the kind's AI.
	public final void updateEnemy(Enemy player)
	{
		// hitCooldown drops by one each frame and gates the next hit from the player.
		if(this.hitCooldown > 0){
			this.hitCooldown--;
		}
		// Re-sync screen position before overlap check
		setHitbox(this.posX - TileMap.camX, this.posY - TileMap.camY);
		applyGravity();
		// The player's collision bounds are tested against this entity's clip box. The 20-frame
		// cooldown keeps one overlap from counting as a hit on every frame.
		if(intersects(player) && this.hitCooldown <= 0){
			// The player is bounced by stompBounce, -8 by default, but only while in the air (state
			// 2).
			player.setVelocityY(this.stompBounce);
			this.health--;	
			this.health = this.health < 0 ? 0 : this.health;
			this.hitCooldown = 20;
			// Knockback follows the player's walking direction, not the two positions: 2 pixels
			// sideways and 5 up by default.
			if(player.walkingRight) {
				tryMoveX(this.recoilSpeed);
				tryMoveY(-this.recoilHeight / 2);	
                this.knockbackVelocity=this.recoilSpeed;
			}else {
				tryMoveX(-this.recoilSpeed);	
                tryMoveY(-this.recoilHeight / 2);
				this.knockbackVelocity=-this.recoilSpeed;								
			}
			if(this.health <= 0){
				// Death animations for kinds 18, 20, 21 and 26 come from PatternTable.patternB. A
				// kind not listed keeps its state at zero health.
				switch (this.kind) {
					case 18:
						setState(5, PatternTable.patternB[1]);
						break;
					case 20:
						setState(5, PatternTable.patternB[0]);
						break;
					case 21:
						setState(5, PatternTable.patternB[2]);
						break;
					case 26:
						setState(5, PatternTable.patternB[3]);
						break;
					case 44:
						setStateTimed(5, 4, 1);
						break;
					case 46:
						setStateTimed(5, 4, 1);
						break;
				}
			}else{
				setStateTimed(3, 4, 1);
			}
		}
		// Positive when the player is to the right.
		int direction = player.posX - this.posX;
		kindSwitch:
		switch (this.kind) {
			case 18:
				switch (this.state) {
					// Dying: drifts by knockbackVelocity every frame with collisions off and is
					// removed 100 frames later.
					case 5:
					tryMoveX(this.knockbackVelocity);
						this.active = false;
						this.deathCounter++;
						if(this.deathCounter == 100){
							this.deathCounter = 0;
							this.removable = true;
						}
						break;
					
					// Patrol at 2 pixels per frame. delay counts down and the enemy turns when it
					// drops below zero, every 41 frames from 40. hitsWall zeroes delay, so a wall
					// or ledge causes a turn that same frame.
					case 6:

						// turn around at walls and ledges
						if(hitsWall())
						{
							this.delay = 0;		
						}
						this.delay--;
						if(this.delay < 0){
							this.delay = 40;
							this.facingRight = !this.facingRight;
							tryMoveX(1 * (this.facingRight ? 1 : -1) * 2);
						}else{
							tryMoveX(1 * (this.facingRight ? 1 : -1) * 2);
						}
						break;
						default:
						break;
				}
				break;
				
				case 20:
					switch (this.state) {
						case 5:
						tryMoveX(this.knockbackVelocity);
							this.active = false;
							this.deathCounter++;
							if(this.deathCounter == 100){
								this.deathCounter = 0;
								this.removable = true;
							}
							break;
						
						case 6:
							// turn around at walls and ledges
							if(hitsWall())
							{
								this.delay = 0;		
							}
							this.delay--;
							if(this.delay < 0){
								this.delay = 40;
								this.facingRight = !this.facingRight;
								tryMoveX(1 * (this.facingRight ? 1 : -1) * 2);
							}else{
								tryMoveX(1 * (this.facingRight ? 1 : -1) * 2);
							}
							break;
							default:
							break;
					}break;
				case 21:
						switch (this.state) {
							case 5:
							tryMoveX(this.knockbackVelocity);
								this.active = false;
								this.deathCounter++;
								if(this.deathCounter == 100){
									this.deathCounter = 0;
									this.removable = true;
								}
								break;
							
							// Here delay is never counted down, so kind 21 turns only at walls or
							// ledges, moving 8 pixels per frame.
							case 6:
								// turn around at walls and ledges
								if(hitsWall())
								{
									this.delay = 0;		
								}
								if(this.delay <=0){
									this.delay = 40;
									this.facingRight = !this.facingRight;
									tryMoveX(4 * (this.facingRight ? 1 : -1) * 2);
								}else{
									tryMoveX(4 * (this.facingRight ? 1 : -1) * 2);
								}
								break;
								default:
								break;
						}break;
				case 26:
					switch (this.state) {
						case 5:
							tryMoveX(this.knockbackVelocity);
							this.active = false;
							this.deathCounter++;
							if(this.deathCounter == 100){
								this.deathCounter = 0;
								this.removable = true;
							}
							break;
						// Shooter: delay counts down to -1 and stops there. When the player is
						// within 128 pixels sideways and under 16 vertically, it turns to face
						// them and, once delay is negative, plays its attack animation
						// PatternTable.patternC[3] once.
						case 1:
							if(this.delay >= 0){
								this.delay--;
							}
							if(Math.abs(direction) < 128 && nearlyEqual(player.posY, this.posY))
							{
                    		if(direction >= 0)
                        		this.facingRight = true;
                    		if(direction < 0)
                        		this.facingRight = false;
                			if(this.delay < 0)
                				setStateTimed(2, PatternTable.patternC[3], 1);
							}
							break;
						// When the attack animation ends, a 101 bullet is spawned 20 pixels ahead
						// and 20 up, and delay 40 keeps the next shot at least 41 frames away.
						case 2:
							if(this.finished){
								if(this.facingRight){
									GameScreen.spawnBullet(101,this.posX + 20,this.posY-20, true);
								}else{
									GameScreen.spawnBullet(101,this.posX - 20,this.posY-20, false);
								}
							
								setState(1, PatternTable.patternA[3]);
								this.delay = 40;
							}
							break;
						default:
							break;
					}
					break;
				
				// Boss 44 runs three patterns in turn, each ending in state 1 with a 60-frame
				// pause. Pattern 0 walks left to x 110 and back to 220. Pattern 1 leaps, walks and
				// leaps left, exits past x -40 and comes back from the right edge 48 pixels lower.
				// Pattern 2 walks right off the map, comes back at x -40 48 pixels higher, leaps
				// at x 60 and walks to 220.
				case 44://first boss
					if(this.state==5){
						System.out.println("BOSS1die");
						tryMoveX(this.knockbackVelocity);
						this.active = false;
						this.deathCounter++;
						// Boss death lasts 80 ticks. It then sets levelCleared, the same flag as
						// trigger tile 3.
						if(this.deathCounter >= 80){
							this.deathCounter = 0;
							this.removable = true;
							GameScreen.levelCleared=true;
							System.out.println("next_level");
						}
						
					}else{
						switch (this.pattern) {
							case 0:
								switch (this.state) {
									case 1:
										this.delay--;
										if(this.delay < 0){
											// The subPhase 0 branch sets subPhase 1, so the next
											// check also runs in the same frame with the same
											// result.
											if(this.subPhase == 0){
												this.facingRight = false;
												setState(6, 1);
												this.subPhase = 1;
											}
											if(this.subPhase == 1){
												this.facingRight = false;
												setState(6, 1);
											}
											if(this.subPhase == 2){
												this.facingRight = true;
												setState(6, 1);
											}
										}
										break;
									case 6:
										// After reaching x 110 the state stays 6, so the following
										// frames walk right under subPhase 2.
										if(this.subPhase == 1){
											if(this.posX <= 110){
												this.subPhase = 2;
											}else{
												this.facingRight = false;
												tryMoveX(-2);
											}
										}else if(this.subPhase == 2){
											if(this.posX >= 220){
												this.facingRight = false;
												setState(1, 0);
												this.delay = 60;
												this.pattern = 1;
												this.subPhase = 0;
											}else{
												this.facingRight = true;
												tryMoveX(2);
											}
										}
										break;
								}
								break;
							case 1:
							switch (this.state) {
								case 1:
									this.delay--;
									if(this.delay < 0){
										// Leap: state 7 with animation 2 once and jumpPower
										// upward. applyGravity returns to state 1 on landing, and
										// since delay is already negative the next subPhase acts
										// straight away.
										if(this.subPhase == 0){
											this.facingRight = false;
											setStateTimed(7, 2, 1);
											this.velocityY = this.jumpPower;
											this.tickCount = 0;
											this.subPhase = 1;
										}else if(this.subPhase == 1){
											this.facingRight = false;
											setState(6, 1);
										}else if(this.subPhase == 2){
											this.facingRight = false;
											setState(6, 1);
										}else if(this.subPhase == 3){
											this.facingRight = false;
											setState(6, 1);
										}	
							
									}
									break;
								// While airborne in subPhase 2 it keeps moving 4 pixels left per
								// frame.
								case 7:
									if(this.subPhase == 2){
											tryMoveX(-4);
									}
									break;
								case 6:
									if(this.subPhase == 1){
										if(this.posX <= 110){
											this.facingRight = false;
											setStateTimed(7, 2, 1);
											tryMoveX(-4);
											this.velocityY = this.jumpPower;
											this.tickCount = 0;
											this.subPhase = 2;
										}else{
											this.facingRight = false;
											tryMoveX(-4);
										}
									}else if(this.subPhase == 2){
										// Wraps from past the left edge to 40 pixels beyond the
										// right and drops 48; pattern 2 later raises it by the
										// same 48.
										if(this.posX <= -40){
											this.posX = TileMap.getWidthPx() + 40;
											this.posY = this.posY + 48;
											this.subPhase = 3;
										}else{
											this.facingRight = false;
											tryMoveX(-4);
										}
									}else if(this.subPhase == 3){
										if(this.posX <= 220){
											this.facingRight = false;
											setState(1, 0);
											this.delay = 60;
											this.pattern = 2;
											this.subPhase = 0;
										}else{
											this.facingRight = false;
											tryMoveX(-4);
										}
									}
									break;
							}
								break;
							case 2:
								switch (this.state) {
									case 1:
										this.delay--;
										if(this.delay < 0){
											if(this.subPhase == 0){
												this.facingRight = true;
												setState(6, 1);
											}else if(this.subPhase == 1){
												this.facingRight = true;
												setState(6, 1);
											}else if(this.subPhase == 2){
												this.facingRight = true;
												setState(6, 1);
											}	
							
										}
										break;
									case 6:
										if(this.subPhase == 0){
											// Wraps from beyond the right edge to x -40 and rises
											// 48 pixels, undoing pattern 1's drop.
											if(this.posX >= TileMap.getWidthPx() + 60){
												this.posX = -40;
												this.posY = this.posY - 48;
												this.subPhase = 1;
											}else{
												this.facingRight = true;
												tryMoveX(4);
											}
										}else if(this.subPhase == 1){
											if(this.posX >= 60){
												// The leap starts with a 4-pixel step back left; in
												// the air it then moves right 4 pixels per frame.
												setStateTimed(7, 2, 1);
												tryMoveX(-4);
												this.velocityY = this.jumpPower;
												this.tickCount = 0;
												this.subPhase = 2;												
											}else{
												this.facingRight = true;
												tryMoveX(4);
											}
										}else if(this.subPhase == 2){
											if(this.posX >= 220){
												this.facingRight = false;
												setState(1, 0);
												this.delay = 60;
												this.pattern = 0;
												this.subPhase = 0;
											}else{
												this.facingRight = true;
												tryMoveX(4);
											}
										}
										break;
									case 7:
										if(this.subPhase == 1){
												tryMoveX(4);
										}else if(this.subPhase == 2){
											tryMoveX(4);
										}
										break;
								}
								break;
						}
						break;
					}
					break;
				// Boss 46 cycles four patterns. Pattern 0 walks left to x 20, plays animation 2
				// once and fires a 102 bullet rightward from 80 pixels ahead. Pattern 1 runs right
				// off the map at 8 pixels per frame, comes back 144 pixels higher, plays animation
				// 3 once at mid-map, exits left and drops back. Patterns 2 and 3 mirror 0 and 1
				// around x 300.
				case 46://boss
					if(this.state==5){
						tryMoveX(this.knockbackVelocity);
						this.active = false;
						this.deathCounter++;
						if(this.deathCounter >= 80){
							this.deathCounter = 0;
							this.removable = true;
							GameScreen.levelCleared=true;
							System.out.println("next_level");
						}
					}else{
						// A finished hit animation in state 3 returns to state 1 before the
						// pattern logic runs in the same frame.
						if(this.state == 3){
							if(this.finished){
								setState(1, 0);
							}
						}
						switch (this.pattern) {
							case 0:
								switch (this.state) {
									case 1:
										this.delay--;
										if(this.delay < 0){
											if(this.subPhase == 0){
												this.facingRight = false;
												setState(6, 1);
												this.subPhase = 1;
											}else if(this.subPhase == 1){
												this.facingRight = false;
												setState(6, 1);
											}else if(this.subPhase == 2){
												this.facingRight = true;
												setStateTimed(2, 2, 1);
											}	
							
										}
										// Waiting in state 1 leaves the kind switch, so the fire
										// check below does not run.
										break kindSwitch;
									case 2:
										break;
									case 6:
										if(this.subPhase == 1){
											// At x 20 it goes back to state 1 with delay already
											// negative, so the next frame starts the animation 2
											// attack in subPhase 2.
											if(this.posX <= 20){
												this.subPhase = 2;
												this.facingRight = true;
												setState(1, 0);
											}else{
												this.facingRight = false;
												tryMoveX(-2);
											}
										}
										break;
									// Any other state, 3 included, also skips the fire check.
									default:
										break kindSwitch;
								}
								// fire once the current animation has finished
								if(this.finished){
									setState(1, 0);
									GameScreen.spawnBullet(102, this.posX + 80,this.posY-20, true);
									this.delay = 60;
									this.pattern = 1;
									this.subPhase = 0;											
								}
								break;
							case 1:
							switch (this.state) {
								case 1:
									this.delay--;
									if(this.delay < 0){
										if(this.subPhase == 0){
											this.facingRight = true;
											setState(6, 1);
										}else if(this.subPhase == 1){
											this.facingRight = true;
											setState(6, 1);
										}else if(this.subPhase == 2){
											this.facingRight = true;
											setState(6, 1);
										}else if(this.subPhase == 3){
											this.facingRight = false;
											setState(6, 1);
										}
									}
									break;
								case 2:
									if(this.finished){
										setState(1, 0);
									}
									break;
								case 6:
									if(this.subPhase == 0){
										if(this.posX >= TileMap.getWidthPx() + 40){
											this.posX = TileMap.getWidthPx() + 40;															
											// The boss moves 144 pixels up while off screen. The
											// 102 bullet uses the same offset when it wraps in
											// updateBullet.
											this.posY = this.posY - 144;
											this.subPhase = 1;
										}else{
											this.facingRight = true;
											tryMoveX(8);
										}
									}else if(this.subPhase == 1){
										// At mid-map it plays animation 3 once in state 2. State 2
										// returns to 1 when that ends, and subPhase 2 then sends
										// it left.
										if(this.posX <= TileMap.getWidthPx()/2){
											this.facingRight = false;
											setStateTimed(2, 3, 1);
											this.subPhase = 2;
										}else{
											this.facingRight = false;
											tryMoveX(-8);
										}
									}else if(this.subPhase == 2){
										if(this.posX <= -40){
											this.facingRight = true;
											this.posX = -40;															
											this.posY = this.posY + 144;
											this.subPhase = 3;
										}else{
											this.facingRight = false;
											tryMoveX(-8);
										}
									}else if(this.subPhase == 3){
										if(this.posX >= 20){
											this.facingRight = true;
											setState(1, 0);
											this.delay = 60;
											this.pattern = 2;
											this.subPhase = 0;
										}else{
											this.facingRight = true;
											tryMoveX(8);
										}
									}									
									break;
							}
								break;
							case 2:
								switch (this.state) {
									case 1:
										this.delay--;
										if(this.delay < 0){
											if(this.subPhase == 0){
												this.facingRight = true;
												setState(6, 1);
												this.subPhase = 1;
											}else if(this.subPhase == 1){
												this.facingRight = true;
												setState(6, 1);
											}else if(this.subPhase == 2){
												this.facingRight = false;
												setStateTimed(2, 2, 1);
											}	
							
										}
										break kindSwitch;
									case 2:
										break;
									case 6:
										if(this.subPhase == 1){
											// Pattern 2 walks right to x 300 before its attack.
											if(this.posX >= 300){
												this.subPhase = 2;
												this.facingRight = false;
												setState(1, 0);
											}else{
												this.facingRight = true;
												tryMoveX(2);
											}
										}
										break;
									default:
										break kindSwitch;
								}
								// fire once the current animation has finished
								if(this.finished){
									setState(1, 0);
									// The shot leaves 80 pixels to the left of x, heading left.
									GameScreen.spawnBullet(102, this.posX - 80,this.posY-20, false);
									this.delay = 60;
									this.pattern = 3;
									this.subPhase = 0;											
								}
								break;
								case 3:
								switch (this.state) {
									case 1:
										this.delay--;
										if(this.delay < 0){
											if(this.subPhase == 0){
												this.facingRight = false;
												setState(6, 1);
											}else if(this.subPhase == 1){
												this.facingRight = false;
												setState(6, 1);
											}else if(this.subPhase == 2){
												this.facingRight = false;
												setState(6, 1);
											}else if(this.subPhase == 3){
												this.facingRight = true;
												setState(6, 1);
											}
										}
										break;
									case 2:
										if(this.finished){
											setState(1, 0);
										}
										break;
									case 6:
										if(this.subPhase == 0){
											if(this.posX <= -40){
												this.posX = -40;															
												this.posY = this.posY - 144;
												this.subPhase = 1;
											}else{
												this.facingRight = false;
												tryMoveX(-8);
											}
										}else if(this.subPhase == 1){
											if(this.posX >= TileMap.getWidthPx()/2){
												this.facingRight = true;
												setStateTimed(2, 3, 1);
												this.subPhase = 2;
											}else{
												this.facingRight = true;
												tryMoveX(8);
											}
										}else if(this.subPhase == 2){
											if(this.posX >= TileMap.getWidthPx() + 40){
												this.facingRight = false;
												this.posX = TileMap.getWidthPx() + 40;															
												this.posY = this.posY + 144;
												this.subPhase = 3;
											}else{
												this.facingRight = true;
												tryMoveX(8);
											}
										}else if(this.subPhase == 3){
											if(this.posX <= 300){
												this.facingRight = false;
												setState(1, 0);
												this.delay = 60;
												this.pattern = 0;
												this.subPhase = 0;
											}else{
												this.facingRight = false;
												tryMoveX(-8);
											}
										}									
										break;
								}
								break;
						}
						break;

					}
					break;

				default:
					break;
		}
		// Clears stateChanged whenever the current animation has finished, for every kind.
		if(this.finished)
			this.stateChanged = false;
	}
	
	// Per-frame update for map props (doors, switches, moving platforms)
	public final void updateItem(int entityIndex) {
		setHitbox(this.posX - TileMap.camX, this.posY - TileMap.camY);
		switch(kind) {
		// Kind 2 removes itself when its animation 1 ends and sets the tile flag 8 pixels above
		// its feet to -1. hitX/hitY plus camera equals posX/posY, and isBlocked treats -1 as not
		// solid.
		case 2:
			if(this.animId == 1 && this.finished){
				this.removable = true;
				TileMap.setTileFlag(this.hitX + TileMap.camX,this.hitY-8 + TileMap.camY,(byte)-1);
			}
			break;
		case 6:
			// Kind 6 cycles 4, then 5 once (started by a landing in think), then 6 once, then 4
			// looping. The end of 5 also triggers effects for certain levels.
			if(this.animId==5){
				if(this.finished) {
					startAnimation(6, 1);
					// Chapter 3 level 4: wakes the bullet at this index, one less when above 1,
					// and drops it from posY 0 with animation 0 if it is not already in play.
					if(GameScreen.chapter==3&&GameScreen.level==4) {
						if(entityIndex>1) entityIndex--;
						Enemy bullet = (Enemy)GameScreen.bullets.elementAt(entityIndex);
						if(!bullet.inPlay) {
							bullet.inPlay=true;
							bullet.posY=0;
							bullet.playAnimation(0);
						}
						return;
					}else if(GameScreen.chapter==1&&GameScreen.level==3){
						// Chapter 1 level 3: each press spawns a kind 30 pickup at 344, 48 while
						// the decremented delay stays non-negative, so a starting delay of n pays
						// out n times.
						if(--delay >= 0) {
							Enemy enemy = new Enemy(30);
							enemy.setAnimation(GameScreen.itemFrames);
							enemy.posX = 344; enemy.posY = 48;
							enemy.playAnimation(0);
							GameScreen.pickups.addElement(enemy);
							return;
						}
					}else if(GameScreen.chapter==2&&GameScreen.level==2){
						// Chapter 2 level 2: starts the animation 1 of every kind 2 entity at posY
						// 864 that is still on animation 0, so the branch above removes each when
						// it ends.
						Enemy enemy;
						for(int i = GameScreen.machines.size() - 1; i >= 0; i--){
							enemy = (Enemy)(GameScreen.machines.elementAt(i));
							if(enemy.posY == 864){
								if(enemy.kind == 2){
									if(enemy.animId == 0)
										enemy.startAnimation(1, 1);
								}
							}
						}
						return;
					}
				}
				break;
			}else if(this.animId==6){
				// When animation 6 ends the prop goes back to looping animation 4.
				if(this.finished)
					playAnimation(4);
			}
			break;
		case 14:
			// Kind 14 plays 8 and 9 once each and then loops 7; think launches the player only
			// during 9.
			if(this.animId == 8){
				if(this.finished)
					startAnimation(9, 1);
			}else if(this.animId == 9){
				if(this.finished)
					playAnimation(7);
			}
			break;
		case 40:
		case 42:
			// Vertical platform: 40 frames down (while delay is positive and on the reset frame),
			// then 40 frames up as delay falls from 0 to -39. That is an 80-frame cycle moving 40
			// pixels each way.
			if(--delay <= -40){
				delay = 40;
				tryMoveY(delay > 0 ? 1 : -1);
			}else{
				tryMoveY(delay > 0 ? 1 : -1);
			}
			break;
		case 41:
		case 43:
			// Same cycle sideways; think moves a rider 1 pixel along with it.
			if(--delay <= -40){
				delay = 40;
				tryMoveX(delay > 0 ? 1 : -1);
			}else{
				tryMoveX(delay > 0 ? 1 : -1);
			}
			break;
		case 5:
			break;
		}
	}
	
	public final void updateBullet(){
		int screenX = this.posX - TileMap.camX;
		setHitbox(screenX, this.posY - TileMap.camY);
		switch (this.kind) {
		case 100:
			// Kind 100 falls until isBlocked finds floor and switches it to animation 1 with delay
			// 50. After 50 frames animation 2 plays once, then inPlay goes false, which isNearby
			// reports.
			if(this.animId==0){
				applyGravity();
            }else if(animId==1){
                if(--delay <= 0){
                	startAnimation(2, 1);
                }
            }else if(this.animId==2){
                if(this.finished){
                	inPlay=false;
                }
            }
			break;
		case 101:
			// Kind 101 turns collisions off, so it passes through every tile at 4 pixels per frame
			// and is removed once its screen x leaves the range 0 to the map's pixel width.
			this.active = false;
			if(screenX >= 0 && screenX <= TileMap.getWidthPx()){
				tryMoveX(this.facingRight ? 4 : -4);
			}else{
                this.removable = true;
				}
			break;
		case 102:
			// Kind 102 moves 8 pixels per frame within 40 pixels of that range. Past it, delay
			// counts the reversals left: each one turns it around, steps it 20 pixels back in and
			// raises it 144. When delay goes negative it is removed, so a delay of 0 removes it at
			// the first exit.
			if(screenX >= -40 && screenX <= TileMap.getWidthPx() + 40){
				tryMoveX(this.facingRight ? 8 : -8);
			}else{
				if(--this.delay < 0){
                this.removable = true;
				}else{
					this.facingRight = !this.facingRight;
					int dir = this.facingRight ? 1 : -1;
					this.posX += dir * 20;
					this.posY -= 144;
				}
			}
			break;
		}
	}
	
	// intersects: AABB overlap — used by contact-hit damage. Requires both
	// frames have valid collision flags (x left != x right && y top != y bot).
	private boolean intersects(Enemy entity){
		boolean inrange = false;
		int[] colCorner = entity.animation.getCollisionBounds(entity.animation.getFramePart(entity.animId, entity.frame), entity.facingRight, entity.flipped);
		int enemyLeftX = entity.posX + colCorner[0], enemyLeftY = entity.posY + colCorner[1],
			enemyRightX = entity.posX + colCorner[2], enemyRightY = entity.posY + colCorner[3];
		// A zero-width or zero-height box on the other entity never collides. Otherwise each box's
		// corners are tested strictly inside the other, then the two cases where one box spans the
		// other sideways. Touching edges do not count here, unlike the static intersects.
		if( enemyLeftX != enemyRightX && enemyLeftY != enemyRightY){
			// This entity's own box comes from clip bounds, while the other's came from collision
			// bounds.
			colCorner = animation.getClipBounds(animation.getFramePart(animId, frame), facingRight, flipped);
			int meLeftX = posX + colCorner[0], meLeftY = posY + colCorner[1],
				meRightX = posX + colCorner[2], meRightY = posY + colCorner[3];
			if(enemyLeftX > meLeftX && enemyLeftX < meRightX && enemyLeftY > meLeftY && enemyLeftY < meRightY ){
				inrange = true;
			}else if(enemyRightX > meLeftX && enemyRightX < meRightX && enemyLeftY > meLeftY && enemyLeftY < meRightY ){
				inrange = true;
			}else if(enemyLeftX > meLeftX && enemyLeftX < meRightX && enemyRightY > meLeftY && enemyRightY < meRightY ){
				inrange = true;
			}else if(enemyRightX > meLeftX && enemyRightX < meRightX && enemyRightY > meLeftY && enemyRightY < meRightY ){
				inrange = true;
			}else if(meLeftX > enemyLeftX && meLeftX < enemyRightX && meLeftY > enemyLeftY && meLeftY < enemyRightY ){
				inrange = true;
			}else if(meRightX > enemyLeftX && meRightX < enemyRightX && meLeftY > enemyLeftY && meLeftY < enemyRightY ){
				inrange = true;
			}else if(meLeftX > enemyLeftX && meLeftX < enemyRightX && meRightY > enemyLeftY && meRightY < enemyRightY ){
				inrange = true;
			}else if(meRightX > enemyLeftX && meRightX < enemyRightX && meRightY > enemyLeftY && meRightY < enemyRightY ){
				inrange = true;
			}else if(enemyLeftX > meLeftX && enemyRightX < meRightX && enemyRightY >= meLeftY && enemyLeftY <= meRightY ){
				inrange = true;
			}else if(enemyLeftX < meLeftX && enemyRightX > meRightX && enemyRightY >= meLeftY && enemyLeftY <= meRightY ){
				inrange = true;
			}
		}
		return inrange;
	}
	
	// Overlap test using the clip bounds of both entities
	private boolean intersectsSimple(Enemy entity){
		boolean inrange = false;
		// Same corner and span tests as intersects, except that the other entity's box also comes
		// from getClipBounds.
		int[] colCorner = entity.animation.getClipBounds(entity.animation.getFramePart(entity.animId, entity.frame), entity.facingRight, entity.flipped);
		int enemyLeftX = entity.posX + colCorner[0], enemyLeftY = entity.posY + colCorner[1],
			enemyRightX = entity.posX + colCorner[2], enemyRightY = entity.posY + colCorner[3];
		if( enemyLeftX != enemyRightX && enemyLeftY != enemyRightY){
			colCorner = animation.getClipBounds(animation.getFramePart(animId, frame), facingRight, flipped);
			int meLeftX = posX + colCorner[0], meLeftY = posY + colCorner[1],
				meRightX = posX + colCorner[2], meRightY = posY + colCorner[3];
			if(enemyLeftX > meLeftX && enemyLeftX < meRightX && enemyLeftY > meLeftY && enemyLeftY < meRightY ){
				inrange = true;
			}else if(enemyRightX > meLeftX && enemyRightX < meRightX && enemyLeftY > meLeftY && enemyLeftY < meRightY ){
				inrange = true;
			}else if(enemyLeftX > meLeftX && enemyLeftX < meRightX && enemyRightY > meLeftY && enemyRightY < meRightY ){
				inrange = true;
			}else if(enemyRightX > meLeftX && enemyRightX < meRightX && enemyRightY > meLeftY && enemyRightY < meRightY ){
				inrange = true;
			}else if(meLeftX > enemyLeftX && meLeftX < enemyRightX && meLeftY > enemyLeftY && meLeftY < enemyRightY ){
				inrange = true;
			}else if(meRightX > enemyLeftX && meRightX < enemyRightX && meLeftY > enemyLeftY && meLeftY < enemyRightY ){
				inrange = true;
			}else if(meLeftX > enemyLeftX && meLeftX < enemyRightX && meRightY > enemyLeftY && meRightY < enemyRightY ){
				inrange = true;
			}else if(meRightX > enemyLeftX && meRightX < enemyRightX && meRightY > enemyLeftY && meRightY < enemyRightY ){
				inrange = true;
			}else if(enemyLeftX > meLeftX && enemyRightX < meRightX && enemyRightY >= meLeftY && enemyLeftY <= meRightY ){
				inrange = true;
			}else if(enemyLeftX < meLeftX && enemyRightX > meRightX && enemyRightY >= meLeftY && enemyLeftY <= meRightY ){
				inrange = true;
			}
		}
		return inrange;
	}
	
	/**
	 * Strict test: a gap of 15 matches, 16 does not.
	 */
	private static boolean nearlyEqual(int first, int second){
		boolean result = false;
		if(Math.abs(first - second) < 16){
			result = true;
		}
		return result;
	}

}
