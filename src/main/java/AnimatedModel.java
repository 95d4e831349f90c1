/**
 * An actor with health bars that draws itself as a flat-coloured triangle mesh with sprite
 * overlays and fires projectiles at GameStage.player, with a different behaviour for each level
 * value. update() builds the overlays, the cache array and the shot pool from GameStage tables,
 * and stop() depends on them for every non-zero level, so it must run first. stop() restores
 * health and start position, tick() steps the phase state machine and calls fireShot(), and
 * takeDamage() or stun() start the overlays that render() then plays. The static scratch vectors
 * and stepSize are shared by every instance.
 */
public final class AnimatedModel extends Actor
{	
	/**
	 * Shared by all instances and overwritten on each use, so they carry nothing from one call to
	 * the next.
	 */
	private static Vector3 scratch1 = new Vector3();
	private static Vector3 scratch2 = new Vector3();
	private static Vector3 scratch3 = new Vector3();
	private static Vector3 scratch4 = new Vector3();
	
	int[] order;
	/**
	 * Direction of travel used by tick; for levels 11 and 12 its z survives from frame to frame
	 * while x and y are recomputed.
	 */
	private Vector3 velocity3 = new Vector3();

	byte[][] faceIndices;
	/**
	 * Face numbers in draw order, kept parallel to sortKeys; sortRange and swapFaces always
	 * permute the two arrays together.
	 */
	byte[] faceIndex;
	int[] sortKeys;
	
	int unitScale = 65536;
	
	int[] defaultOrder;
	int[][] orderFrames;
	/**
	 * Zero means render always uses defaultOrder; otherwise the order table advances whenever
	 * GameStage.frameCounter is a multiple of this value.
	 */
	byte frameDivisor = 0;
	private byte frameIndex;
	private Projectile[] shots;
	private Sprite deathAnim = null;
	private Sprite hitAnim = null;
	private Sprite attackAnim = null;
	/**
	 * Meaning depends on level: a sweeping shot offset for 9, 10 and 13, a sideways distance from
	 * the track centre for 11 and 12, and a value compared with the player's angle for 14.
	 */
	private int lateralOffset;
	/**
	 * Phase values used by tick: 0 waits on timer, 1 moves and fires, 3 stops firing and for some
	 * levels climbs away, 4 is set once the actor falls behind GameStage.minSegment.
	 */
	int phase;
	
	public AnimatedModel(byte kind)
	{

		// One bar lets render draw the mesh before update loads the real bar count.
		super(kind);
		bars = 1;
	}

	public final void render(Vector3[] vertices, Graphics2 g) 
	{
		// The overlays and the power bar are placed at the projected x and z of screenPos.
		int x = GameStage.toScreenX(super.screenPos.x);
		int y = GameStage.toScreenY(super.screenPos.z);
		if (bars > 0)
		{
			AnimatedModel model = this;
			Vector3[] verts = vertices;
			Graphics2 g2 = g;
			// Index of the last face; faces are walked from the end of faceIndex down to 0.
			int count = model.faceIndex.length - 1;
			int[] orderRef;
			if (model.frameDivisor != 0)
			{
				if (GameStage.frameCounter % model.frameDivisor == 0)
				{
					// Wraps through the frames, e.g. with three tables the index goes 0, 1, 2, 0.
					model.frameIndex = (byte)((model.frameIndex + 1) % model.orderFrames.length);
				}
				orderRef = model.orderFrames[model.frameIndex];
			}
			else
			{
				orderRef = model.defaultOrder;
			}
			// faces are drawn from the back; drawing stops at the first face behind the horizon
			for(int i = count; i >= 0 && (model.kind != 0 || model.sortKeys[i] > GameStage.horizon); i--)
			{
				byte idx0 = (byte)model.faceIndices[model.faceIndex[i]][0];
				byte idx1 = (byte)model.faceIndices[model.faceIndex[i]][1];
				byte idx2 = (byte)model.faceIndices[model.faceIndex[i]][2];
				// The face colour is looked up in the active order table by face number.
				g2.setColor(CodecUtil.findRun(orderRef, model.faceIndex[i]));
				// Vertices are projected from their x and z; y is not used for drawing.
				g2.fillTriangle(GameStage.toScreenX(verts[idx0].x), GameStage.toScreenY(verts[idx0].z), GameStage.toScreenX(verts[idx1].x), GameStage.toScreenY(verts[idx1].z), GameStage.toScreenX(verts[idx2].x), GameStage.toScreenY(verts[idx2].z));
			}
			// Overlays are drawn after the mesh so they sit on top, and each render advances them
			// one frame.
			if (attackAnim != null && attackAnim.visible)
			{
				attackAnim.drawAt(x, y);
				attackAnim.update();
			}
			if (hitAnim != null && hitAnim.visible)
			{
				hitAnim.drawAt(x, y);
				hitAnim.update();
			}
		}
		else if (deathAnim != null && deathAnim.visible)
		{
			deathAnim.drawAt(x, y);
			deathAnim.update();
		}
		drawPowerBar(g, x, y - 10);
	}

	public final void update()
	{
		// Level 0 gets no overlays, cache or shots, so the later methods test level 0 before
		// touching them.
		if (level == 0)
		{
			state = -1;
			return ;
		}
		active = true;
		deathAnim = new Sprite(GameStage.spriteBytes[level][0]);
		attackAnim = new Sprite(GameStage.spriteBytes[level][1]);
		hitAnim = new Sprite(GameStage.spriteBytes[level][2]);
		cache = new int[9];
		// Column 4 of the level's spriteCoords row gives the size of the shot pool.
		shots = new Projectile[GameStage.spriteCoords[level][4]];
		if (GameStage.spriteShorts[level] != null)
		{
			// Column 0 is the starting bar count, column 1 a size handed to each Projectile, and
			// takeDamage reads column 2 as the score.
			short size = GameStage.spriteShorts[level][1];
			bars = GameStage.spriteShorts[level][0];
			maxBars = bars;
			int type = -1;
			// Each level maps to a projectile type; a level that is not listed keeps -1 and gets
			// no Projectile objects.
			switch(level)
			{
				case 9:
				case 10:
				{
					type = 22;
					break;
				}
				case 15:
				{
					type = 23;
					break;
				}
				case 13:
				{
					type = 24;
					break;
				}
				case 14:
				{
					type = 25;
					break;
				}
				case 11:
				case 12:
				{
					type = 26;
					break;
				}
				default:
				{
					break;
				}
			}
			if (type != -1)
			{
				for(int i = 0; i < shots.length; i++)
				{
					shots[i] = new Projectile((byte)2, (byte)type, this, size);
				}
			}
		}

	}

	public final boolean stop()
	{
		// The parent's result is returned unchanged only for level 0 and unlisted levels; levels 9
		// to 15 return true.
		boolean proximity = super.stop();
		bars = 1;
		if (level == 0)
		{
			// While the player is below track index 100, a level 0 actor is reset and reports
			// false.
			if (((Actor)GameStage.player).trackIndex < 100)
			{
				super.reset();
				return false;
			}
			cached = true;
			GameStage.updateObjectHeight(this);
			// The modulo wraps an ever-growing track index onto the trackPoints array.
			int segmentIndex = super.trackIndex % GameStage.segmentCount;
			pos.set(GameStage.trackPoints[segmentIndex][0]);
			return proximity;
		}
		deathAnim.visible = false;
		attackAnim.visible = false;
		hitAnim.visible = false;
		if (GameStage.spriteShorts[level] != null)
		{
			bars = GameStage.spriteShorts[level][0];
			maxBars = bars;
		}
		switch(level)
		{
			case 9:
			case 10:
			{
				proximity = true;
				GameStage.updateObjectHeight(this);
				// For these levels the spriteCoords columns give the start delay, shot cooldown,
				// shot height offset, the two sweep bounds and the sweep step.
				timer = GameStage.spriteCoords[level][1];
				this.phase = 0;
				cache[1] = GameStage.spriteCoords[level][2];
				cache[7] = GameStage.spriteCoords[level][6];
				cache[3] = GameStage.spriteCoords[level][0];
				cache[8] = GameStage.spriteCoords[level][5];
				lateralOffset = GameStage.spriteCoords[level][0];
				stepSize = GameStage.spriteCoords[level][3];
				cooldown = 0;
				break;
			}
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			{
				proximity = true;
				GameStage.updateObjectHeight(this);
				// The start position is saved in cache[4..6] so reset can put the actor back.
				cache[4] = pos.x;
				cache[5] = pos.y;
				cache[6] = pos.z;
				// The height above the segment's track point is kept in cache[7] and added back
				// after snapping to that point.
				cache[7] = pos.z - GameStage.trackPoints[super.trackIndex % GameStage.segmentCount][0].z;
				int segIdx = super.trackIndex % GameStage.segmentCount;
				pos.set(GameStage.trackPoints[segIdx][0]);
				pos.z += cache[7];
				int random = CodecUtil.nextRandom(10);
				// A random side, 0 or 1, that levels 13 and 15 use as their weave direction.
				cache[8] = random % 2;
				this.phase = 0;
				cache[1] = GameStage.spriteCoords[level][0];
				timer = GameStage.spriteCoords[level][1];
				if (level != 11 && level != 12)
				{
					break;
				}
				lateralOffset = GameStage.spriteCoords[level][0];
				// Negative values are shifted by one before scaling, e.g. -51 becomes minus
				// percentOf(roadWidth, 50), while 30 becomes percentOf(roadWidth, 30).
				lateralOffset = (lateralOffset < 0) ? -MathUtil.percentOf(GameStage.roadWidth, MathUtil.abs(lateralOffset + 1)) : MathUtil.percentOf(GameStage.roadWidth, lateralOffset);
				scratch1.set(GameStage.trackPoints[segIdx][0]);
				if (lateralOffset > 0)
				{
					// Rotating the segment direction in row 2 gives the two sideways directions,
					// (y, -x) for one side and (-y, x) for the other.
					scratch2.set(GameStage.trackPoints[segIdx][2].y, -GameStage.trackPoints[segIdx][2].x, 0);
					pos.addScaled(scratch2, lateralOffset);
					break;
				}
				if (lateralOffset < 0)
				{
					scratch2.set(-GameStage.trackPoints[segIdx][2].y, GameStage.trackPoints[segIdx][2].x, 0);
					pos.addScaled(scratch2, -lateralOffset);
					break;
				}
				break;
			}
			default:
			{
				break;
			}
		}
		for(int j = 0; j < shots.length; j++)
		{
			shots[j].setTarget(-1, 0);
		}
		// With GameStage.oneLifeLeft set, every actor drops to a single bar.
		if (GameStage.oneLifeLeft)
		{
			bars = 1;
			maxBars = bars;
		}
		return proximity;
	}

	public final void setPhase(int position)
	{
		if (level == 0)
		{
			return ;
		}
		// power becomes the index of the first segmentIndices entry above position, or the array
		// length when none is, e.g. entries 10, 20, 30 and position 15 give 1.
		power = GameStage.segmentIndices.length;
		for(int i = 0; i < GameStage.segmentIndices.length; i++)
		{
			if (position < GameStage.segmentIndices[i])
			{
				power = i;
				break;
			}
		}
		applyTrack(attackAnim);
	}
	/**
	 * Static, so all instances sweep with the same step and a sign flip made by one is seen by
	 * all.
	 */
	private static int stepSize = 20;
	private int cooldown;

	public final void tick()
	{
		switch(level)
		{
			case 0:
			{
				return ;
			}
			case 9:
			case 10:
			{
				// Levels 9 and 10 wait for timer, then fire every tick until they are within two
				// segments ahead of the player.
				if (this.phase == 0)
				{
					if (--timer <= 0)
					{
						this.phase = 1;
					}
					break;
				}
				else if (this.phase != 3)
				{
					fireShot();
					if (super.trackIndex <= ((Actor)GameStage.player).trackIndex + 2)
					{
						this.phase = 3;
					}
				}
				if (trackIndex < GameStage.minSegment)
				{
					this.phase = 4;
					cached = false;
				}
				break;
			}
			case 11:
			case 12:
			{
				// A live level 11 or 12 actor at power 0 or 1 that comes within a 2D distance of
				// 1500 makes the player release weapons and stops firing.
				if (bars > 0 && power <= 1)
				{
					int distance = pos.distance2D(GameStage.player.pos);
					if (distance < 1500)
					{
						GameStage.player.releaseWeapons();
						this.phase = 3;
					}
				}
				if (this.phase == 0)
				{
					if (--timer < 0)
					{
						this.phase = 1;
						timer = GameStage.spriteCoords[level][2];
					}
				}
				else if (this.phase != 3)
				{
					// The target is the track point two segments ahead, moved sideways by
					// lateralOffset; the actor steers toward it in the horizontal plane only.
					int segIdx = (trackIndex + 2) % GameStage.segmentCount;
					int savedZ = velocity3.z;
					scratch1.set(GameStage.trackPoints[segIdx][0]);
					if (lateralOffset > 0)
					{
						scratch2.set(GameStage.trackPoints[segIdx][2].y, -GameStage.trackPoints[segIdx][2].x, 0);
						scratch1.addScaled(scratch2, lateralOffset);
					}
					else if (lateralOffset < 0)
					{
						scratch2.set(-GameStage.trackPoints[segIdx][2].y, GameStage.trackPoints[segIdx][2].x, 0);
						scratch1.addScaled(scratch2, -lateralOffset);
					}
					velocity3.set(scratch1).subtract(pos).normalize2();
					velocity3.z = savedZ;
					// Speed is a percentage of the player's speed taken from column 3 of the
					// level's spriteCoords row.
					pos.addScaled(scratch2.set(velocity3).normalize3(), MathUtil.percentOf(GameStage.player.speed, GameStage.spriteCoords[level][3]));
					fireShot();
					if (super.trackIndex <= ((Actor)GameStage.player).trackIndex || --timer < 0)
					{
						this.phase = 3;
					}
				}
				if (trackIndex < GameStage.minSegment)
				{
					this.phase = 4;
					cached = false;
				}
				break;
			}
			case 13:
			case 15:
			{
				switch(this.phase)
				{
					case 0:
					{
						if (--timer < 0)
						{
							this.phase = 1;
							timer = GameStage.spriteCoords[level][2];
						}
						break;
					}
					case 1:
					{
						if (--timer < 0)
						{
							this.phase = 3;
							break;
						}
						int segIdx = super.trackIndex % GameStage.segmentCount;
						scratch4.set(GameStage.trackPoints[segIdx][2]);
						scratch3.set(GameStage.trackPoints[segIdx][0]);
						if (cache[8] != 0)
						{
							velocity3.set(-scratch4.y, scratch4.x, 0);
						}
						else
						{
							velocity3.set(scratch4.y, -scratch4.x, 0);
						}
						// Each tick the actor shifts sideways by cache[1] and moves along the
						// segment direction.
						pos.addScaled(velocity3, cache[1]);
						pos.addScaled(scratch2.set(scratch4).normalize3(), MathUtil.percentOf(GameStage.player.speed, GameStage.spriteCoords[level][3]));
						scratch1.set(pos).subtract(scratch3);
						// dot is the distance along the track direction and cross the sideways
						// distance from the segment's centre point.
						int dot = MathUtil.multiply(scratch1.x, scratch4.x) - MathUtil.multiply(scratch1.y, -scratch4.y);
						int cross = MathUtil.multiply(scratch1.x, -scratch4.y) + MathUtil.multiply(scratch1.y, scratch4.x);
						if (MathUtil.abs(cross) >= MathUtil.percentOf(GameStage.roadWidth, 100))
						{
						    // Reaching the road edge flips cache[8] between 0 and 1, so the weave
						    // turns back.
						    cache[8] = ++cache[8] % 2;
						}
						// The height follows the slope of the segment: distance along it times the
						// direction's z, plus the point's height and the cache[7] offset.
						pos.z = MathUtil.multiply(scratch4.z, dot) + GameStage.trackPoints[segIdx][0].z + cache[7];
						fireShot();
						break;
					}
					case 3:
					{
						// After firing ends, the actor climbs by four times cache[1] each tick.
						pos.z += cache[1] << 2;
						if (trackIndex < GameStage.minSegment)
						{
							this.phase = 4;
							cached = false;
						}
						break;
					}
					default:
					{
						break;
					}
				}
				break;
			}
			case 14:
			{
				switch(this.phase)
				{
					case 0:
					{
						if (--timer < 0)
						{
							this.phase = 1;
							timer = GameStage.spriteCoords[level][2];
						}
						break;
					}
					case 1:
					{
						if (--timer < 0 || super.trackIndex <= ((Actor)GameStage.player).trackIndex)
						{
							this.phase = 3;
							break;
						}
						int segIdx = super.trackIndex % GameStage.segmentCount;
						scratch3.set(GameStage.trackPoints[segIdx][0]);
						scratch4.set(GameStage.trackPoints[segIdx][2]);
						// This local hides the inherited cached field only inside this block, so
						// case 3 below still clears the field.
						int cached = cache[1];
						int player = GameStage.player.angle;
						// The actor moves only while shot 0 is idle and its offset differs from
						// the player's angle by more than half of cache[1], rounded up; e.g.
						// cache[1] 3 gives a threshold of 2 and a step of 6.
						if (shots[0].targetIndex == -1 && (Math.abs(lateralOffset - player) > ((cached + 1) >> 1)))
						{
							if (lateralOffset > player)
							{
								velocity3.set(-scratch4.y, scratch4.x, 0);
								lateralOffset -= cached << 1;
							}
							else if (lateralOffset < player)
							{
								velocity3.set(scratch4.y, -scratch4.x, 0);
								lateralOffset += cached << 1;
							}
							int scaled = MathUtil.percentOf(GameStage.roadWidth, (cached << 1));
							pos.addScaled(velocity3, scaled);
						}
						pos.addScaled(scratch2.set(scratch4).normalize3(), MathUtil.percentOf(GameStage.player.speed, GameStage.spriteCoords[level][3]));
						scratch1.set(pos).subtract(scratch3);
						int dot = MathUtil.multiply(scratch1.x, scratch4.x) - MathUtil.multiply(scratch1.y, -scratch4.y);
						pos.z = MathUtil.multiply(scratch4.z, dot) + GameStage.trackPoints[segIdx][0].z + cache[7];
						// Firing happens only once the offset is within that threshold of the
						// player's angle.
						if (Math.abs(lateralOffset - player) <= ((cached + 1) >> 1))
						{
							fireShot();
						}
						break;
					}
					case 3:
					{
						pos.z += 131072;
						if (trackIndex < GameStage.minSegment)
						{
							this.phase = 4;
							cached = false;
						}
						break;
					}
					default:
					{
						break;
					}
				}
				break;
			}
			default:
			{
				break;
			}
		}
		// The test reads hitDelay before decrementing, so the attack overlay set by stun(n) is
		// hidden on the tick after n more ticks have passed.
		if (hitDelay-- == 0 && attackAnim != null)
		{
			attackAnim.visible = false;
		}
	}

	public final void reset()
	{
		// Levels 11 to 15 return to the start position that stop saved, before the parent reset
		// runs.
		switch(level)
		{
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			{
				pos.x = cache[4];
				pos.y = cache[5];
				pos.z = cache[6];
				break;
			}
			default:
			{
				break;
			}
		}
		super.reset();
		// The null checks are needed because level 0 actors never create the overlays.
		if (deathAnim != null)
		{
			deathAnim.visible = false;
		}
		if (attackAnim != null)
		{
			attackAnim.visible = false;
		}
		if (hitAnim != null)
		{
			hitAnim.visible = false;
		}
	}

	private void fireShot()
	{
		// A dead actor, or any time GameStage.lapTimerA is positive, ends firing for good by
		// entering phase 3 and cancelling every shot.
		if (bars <= 0 || GameStage.lapTimerA > 0)
		{
			this.phase = 3;
			for(int i = 0; i < shots.length; i++)
			{
				shots[i].setTarget(-1, 0);
			}
			return ;
		}
		// A positive hitDelay, set by stun or takeDamage, pauses firing without changing phase.
		if (hitDelay > 0)
		{
			return ;
		}
		if (level == 9 || level == 10)
		{
			if (--cooldown <= 0)
			{
				int found = Projectile.findInactive(shots);
				if (found >= 0)
				{
					int offset = cache[7];
					// timer is spent here too, so shots get an extra height of one until it runs
					// out.
					if (timer-- > 0)
					{
						offset += 1;
					}
					shots[found].launchAt(GameStage.player, lateralOffset, offset);
					RoadRaceScene.registerObject(shots[found]);
					lateralOffset += stepSize;
					int minBound = cache[3];
					int maxBound = cache[8];
					if (cache[3] > cache[8])
					{
						minBound = cache[8];
						maxBound = cache[3];
					}
					// On reaching a bound the step is reversed and applied twice, e.g. bounds -40
					// and 40 with step 20: 20 becomes 40, then goes back to 0.
					if (lateralOffset <= minBound || lateralOffset >= maxBound)
					{
						stepSize = -stepSize;
						lateralOffset += (2 * stepSize);
					}
					cooldown = cache[1];
				}
			}
		}
		else if (level == 15 || level == 14 || level == 11 || level == 12)
		{
			if (shots[0].isReady())
			{
				shots[0].attach(GameStage.player, 0);
				RoadRaceScene.registerObject(shots[0]);
				// Lifetime comes from delayTable, so a higher power gives a shorter lifetime.
				shots[0].setLifetime(delayTable[power]);
			}
		}
		else if (level == 13 && --cooldown <= 0)
		{
			int found2 = Projectile.findInactive(shots);
			if (found2 >= 0)
			{
				shots[found2].attach(GameStage.player, lateralOffset);
				RoadRaceScene.registerObject(shots[found2]);
				shots[found2].setLifetime(delayTable[power]);
				lateralOffset += stepSize;
				// The sweep turns at plus or minus 80, e.g. offset 70 with step 20 reaches 90, is
				// clamped to 80 and then steps to 60.
				if (lateralOffset > 80)
				{
					stepSize = -stepSize;
					lateralOffset = 80;
					lateralOffset += stepSize;
				}
				else if (lateralOffset < -80)
				{
					stepSize = -stepSize;
					lateralOffset = -80;
					lateralOffset += stepSize;
				}
				cooldown = 3;
			}
		}
	}
	/**
	 * Indexed by power from setPhase.
	 */
	private static int[] delayTable = new int[]{5, 4, 3, 2, 1, 1, 0, 0};

	// quicksort of the faces by their depth keys
	public final void sortRange(int i, int j) 
	{
		int a = i;
		int b = j;
		if (j - i >= 1)
		{
			int key = sortKeys[i];
			while (b > a)
			{
				while (sortKeys[a] <= key && a <= j && b > a)
				{
					a = a + 1;
				}
				while (sortKeys[b] > key && b >= i && b >= a)
				{
					b = b - 1;
				}
				if (b > a)
				{
					swapFaces(a, b);
				}
			}
			// The pivot goes into its final slot b, then the two sides are sorted on their own.
			swapFaces(i, b);
			sortRange(i, b - 1);
			sortRange(b + 1, j);
		}
	}

	private void swapFaces(int i, int j) 
	{
		byte tmp = faceIndex[i];
		faceIndex[i] = faceIndex[j];
		faceIndex[j] = tmp;
		int tmpKey = sortKeys[i];
		sortKeys[i] = sortKeys[j];
		sortKeys[j] = tmpKey;
	}

	public final void stun(int frames) 
	{
		// Besides showing the overlay, this stops fireShot from firing until hitDelay falls back
		// to zero.
		this.hitDelay = frames;
		attackAnim.visible = true;
		attackAnim.setFrame(0);
		attackAnim.update();
		applyTrack(attackAnim);
	}

	public final void takeDamage(int amount) 
	{
		if (bars <= 0)
		{
			return ;
		}
		bars -= amount;
		// hitDelay is raised to at least 4 so each hit pauses firing for a few ticks.
		super.frames = 8;
		if (hitDelay < 4)
		{
			hitDelay = 4;
		}
		if (bars <= 0)
		{
			this.phase = 3;
			deathAnim.visible = true;
			deathAnim.setFrame(0);
			deathAnim.update();
			applyTrack(deathAnim);
			boolean effectNeeded = false;
			int offset = CodecUtil.randomRange(-80, 80);
			switch(level)
			{
				case 14:
				{
					// Level 14 falls through into the next cases, replacing the random offset with
					// half its lateral offset; the ±90 clamp can only change this value, since the
					// random range is ±80.
					offset = lateralOffset / 2;
				}
				case 15:
				case 13:
				{
					if (offset > 90)
					{
						offset = 90;
					}
					if (offset < -90)
					{
						offset = -90;
					}
					Vector3 effectPos = GameStage.getSegmentPoint(super.trackIndex, offset);
					scratch1.set(effectPos);
					scratch1.z = pos.z;
					effectNeeded = true;
					break;
				}
				default:
				{
					break;
				}
			}
			if (effectNeeded)
			{
				GameStage.raceScene.addEffect(scratch1, offset, 0, super.trackIndex, (byte)35);
			}
			// The kill score is column 2 of the level's spriteShorts row.
			RoadRaceScene.addScore(GameStage.spriteShorts[level][2], 0);
			if (level == 9 || level == 10)
			{
				GameStage.heavyTargetsDestroyed++;
			}
			GameStage.queueSound(12);
		}
		else
		{
			hitAnim.visible = true;
			hitAnim.setFrame(0);
			hitAnim.update();
			applyTrack(hitAnim);
		}
	}

	public final void clearCache()
	{
		// After this the actor holds no mesh, shots or overlays, so update and a new mesh must be
		// supplied before it is rendered or stopped again.
		super.clearCache();
		order = null;
		faceIndices = null;
		faceIndex = null;
		sortKeys = null;
		defaultOrder = null;
		orderFrames = null;
		if (shots != null)
		{
			for(int i = 0; i < shots.length; i++)
			{
				shots[i].clearCache();
			}
			shots = null;
		}
		deathAnim = null;
		hitAnim = null;
		attackAnim = null;
	}
}
