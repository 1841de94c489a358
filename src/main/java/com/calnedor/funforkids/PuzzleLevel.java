/*
 * Describes each puzzle level as fixed drawable and sound resource ids plus screen points. A
 * factory maps a PuzzleType to one private subclass. Every level answers the same getters with
 * parallel arrays: index i in the shadow, item, hole and sound id arrays and in the shadow
 * position, hole size, hole position and item size arrays all describe the same piece. Their
 * lengths must therefore agree within a level. Each getter builds a new array and new Point
 * objects on every call, and no level object keeps any state, so a caller may change what it gets
 * back without affecting later calls.
 */
package com.calnedor.funforkids;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the seventeen levels that create can return. Subclasses override only getters and hold
 * no fields, so two instances of one level always report the same data. Piece counts per level
 * range from three to six.
 */
abstract class PuzzleLevel {
	/**
	 * Chooses the level by enum constant alone and returns a new instance on every call. The
	 * constant number and the puzzleN prefix in resource names do not match: PUZZLE_2 yields the
	 * level that draws puzzle3 resources, and PUZZLE_3 yields the one drawing puzzle7 resources. A
	 * null argument makes the switch throw NullPointerException before any case is tried.
	 */
	static PuzzleLevel create(PuzzleType pt) {
		switch (pt) {
			case PUZZLE_1:  return new PetsPuzzle();
			case PUZZLE_2:  return new BarnAnimalsPuzzle();
			case PUZZLE_3:  return new EmergencyVehiclesPuzzle();
			case PUZZLE_4:  return new FarmAnimalsPuzzle();
			case PUZZLE_5:  return new ConstructionVehiclesPuzzle();
			case PUZZLE_6:  return new AircraftPuzzle();
			case PUZZLE_7:  return new ZooPuzzle();
			case PUZZLE_8:  return new VehiclesPuzzle();
			case PUZZLE_9:  return new MusicalInstrumentsPuzzle();
			case PUZZLE_10: return new HouseholdAppliancesPuzzle();
			case PUZZLE_11: return new WoodwindPuzzle();
			case PUZZLE_12: return new FruitPuzzle();
			case PUZZLE_13: return new CutleryPuzzle();
			case PUZZLE_14: return new KitchenPansPuzzle();
			case PUZZLE_15: return new OfficeItemsPuzzle();
			case PUZZLE_16: return new FurniturePuzzle();
			case PUZZLE_17: return new BeeOwlFrogBearPuzzle();
			// Reached by any constant without a case above. A constant added to PuzzleType without
			// a matching case here quietly gets the pets level, the same one PUZZLE_1 gives,
			// instead of failing.
			default: return new PetsPuzzle();
		}
	}

	/**
	 * Static, so it can be read without building a level. It returns the same drawable as
	 * getDefaultButtonIcon below.
	 */
	static int getBackButtonIcon() {
		return R.drawable.back_button_1_1_178x138;
	}

	/**
	 * Instance version of the back button icon. No level in this class overrides it, so every
	 * level returns the same drawable that the static getter gives.
	 */
	int getDefaultButtonIcon() {
		return R.drawable.back_button_1_1_178x138;
	}

	public abstract int  getBackgroundIcon();
	/**
	 * A fresh Point on each call. Seven levels use (49, 234), nine use (25, 234), and the musical
	 * instruments level alone uses (13, 243).
	 */
	public abstract Point getStartPoint();
	/**
	 * One shadow drawable per piece. It is paired by index with the entry at the same index in
	 * getItemIds and the other arrays.
	 */
	abstract int[] getShadowIds();
	/**
	 * Shadow coordinates can be negative: the emergency level starts at (108, -17) and the cutlery
	 * knife at (-8, 18). Code that places shadows must accept values below zero.
	 */
	abstract Point[] getShadowPositions();
	abstract int[] getItemIds();
	/**
	 * Points are used here as size pairs, not as positions. x holds the horizontal extent and y
	 * the vertical one, and most are not square, for example (302, 225) for the first pets hole.
	 */
	abstract Point[] getHoleSizes();
	abstract int[] getHoleIds();
	/**
	 * Hole position i goes with hole id i and hole size i. Moving a hole means editing this entry
	 * and leaving the other arrays in the same order.
	 */
	abstract Point[] getHolePositions();
	/**
	 * Default: every piece's x is corrected. Collections.emptyList() is immutable, so a caller
	 * that calls add on the result gets UnsupportedOperationException. Only the musical
	 * instruments and bee, owl, frog and bear levels override this.
	 */
	List<Integer> getUncorrectedPieces() {
		return Collections.emptyList();
	}
	/**
	 * Raw sound resources, one per piece and in the same index order as the items. A sound name
	 * does not always repeat the item name; the dump truck, for example, uses truck_shortsound.
	 */
	abstract int[] getSoundIds();
	/**
	 * Sizes as x and y pairs, one per piece. They often differ from the pixel sizes written into
	 * drawable names, so a maintainer should read this array rather than the name.
	 */
	abstract Point[] getItemSizes();

	/**
	 * Built for PUZZLE_1 and for any constant that reaches the default case. It has three pieces,
	 * cat, dog and fish, at indices 0, 1 and 2 in every array.
	 */
	private static class PetsPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle1_background_960x640;
		}

		@Override
		public Point getStartPoint() {
			return new Point(25, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle1_cat_shadow_323x323,
					R.drawable.puzzle1_dog_shadow_250x244,
					R.drawable.puzzle1_fish_shadow_271x271
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The array order is not top to bottom. The fish shadow at index 2 has the smallest y,
			// 28, above the cat at 202 and the dog at 442. Sorting these entries by position would
			// split each shadow from its item, hole and sound.
			return new Point[]{
					new Point(70, 202),
					new Point(84, 442),
					new Point(70, 28)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle1_cat_307x307,
					R.drawable.puzzle1_dog_250x244,
					R.drawable.puzzle1_fish_256x256
			};
		}

		@Override
		public Point[] getHoleSizes() {
			// The cat hole at index 0 measures (302, 225), wider and shorter than the cat's 219 by
			// 219 item size at the same index. Hole and item sizes are set separately per piece.
			return new Point[]{
					new Point(302, 225),
					new Point(235, 228),
					new Point(246, 217)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle1_cat_hole,
					R.drawable.puzzle1_dog_hole,
					R.drawable.puzzle1_fish_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			// Holes sit to the right of the shadows. The smallest hole x here is 388, while no
			// shadow x exceeds 84.
			return new Point[]{
					new Point(388, 355),
					new Point(619, 100),
					new Point(777, 361)
			};
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.cat_shortsound,
					R.raw.dog_shortsound,
					R.raw.fish_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// The cat drawable is named 307x307 but is reported here as 219 by 219, and the dog,
			// named 250x244, as 179 by 174. These values, not the names, are what the level
			// returns.
			return new Point[] {
					new Point(219, 219),
					new Point(179, 174),
					new Point(183, 183)
			};
		}
	}

	/**
	 * Built for PUZZLE_2 but uses puzzle3 drawables. It has three pieces: rabbit, pig and rooster.
	 */
	private static class BarnAnimalsPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle3_background_960x640;
		}

		@Override
		public Point getStartPoint() {
			return new Point(49, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle3_rabbit_shadow_271x271,
					R.drawable.puzzle3_pig_shadow_271x271,
					R.drawable.puzzle3_rooster_shadow_271x271
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// Unlike the pets level, these shadows run top to bottom in index order, with y values
			// of 16, 220 and 390.
			return new Point[]{
					new Point(88, 16),
					new Point(80, 220),
					new Point(98, 390)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle3_rabbit_256x256,
					R.drawable.puzzle3_pig_256x256,
					R.drawable.puzzle3_rooster_256x256
			};
		}

		@Override
		public Point[] getHoleSizes() {
			// Each hole has its own size even though every item at these indices is 223 by 223.
			return new Point[]{
					new Point(248, 188),
					new Point(247, 152),
					new Point(235, 221)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle3_rabbit_hole,
					R.drawable.puzzle3_pig_hole,
					R.drawable.puzzle3_rooster_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(791, 383),
					new Point(817, 198),
					new Point(454, 264)
			};
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.rabbit_shortsound,
					R.raw.pig_shortsound,
					R.raw.rooster_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// All three items share one size, so any difference in how they fit comes only from
			// the hole sizes and positions.
			return new Point[] {
					new Point(223, 223),
					new Point(223, 223),
					new Point(223, 223)
			};
		}
	}

	/**
	 * Built for PUZZLE_3 from puzzle7 resources. It has four pieces: fire truck, bike, ambulance
	 * and bus.
	 */
	private static class EmergencyVehiclesPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle7_background_960x640;
		}

		@Override
		public Point getStartPoint() {
			return new Point(49, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle7_firetruck_shadow_271x271 ,
					R.drawable.puzzle7_bike_shadow_271x271 ,
					R.drawable.puzzle7_ambulance_shadow_271x271 ,
					R.drawable.puzzle7_bus_shadow_271x271
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The first shadow y is -17, so this shadow starts above zero. The other three run
			// down to y 454 in index order.
			return new Point[]{
					new Point(108, -17),
					new Point(106, 138),
					new Point(108, 316),
					new Point(102, 454)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle7_firetruck_256x256,
					R.drawable.puzzle7_bike_256x256,
					R.drawable.puzzle7_ambulance_256x256,
					R.drawable.puzzle7_bus_256x256
			};
		}

		@Override
		public Point[] getHoleSizes() {
			// Heights vary from 106 for the fire truck to 183 for the bike, while the widths stay
			// between 222 and 246.
			return new Point[]{
					new Point(244, 106),
					new Point(222, 183),
					new Point(239, 150),
					new Point(246, 118)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle7_firetruck_hole,
					R.drawable.puzzle7_bike_hole,
					R.drawable.puzzle7_ambulance_hole,
					R.drawable.puzzle7_bus_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(454, 134),
					new Point(432, 273),
					new Point(749, 247),
					new Point(780, 108)
			};
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.firetruck_shortsound,
					R.raw.bike_shortsound,
					R.raw.ambulance_shortsound,
					R.raw.bus_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// Every item is 197 by 197, so only the holes differ in shape between pieces.
			return new Point[] {
					new Point(197, 197),
					new Point(197, 197),
					new Point(197, 197),
					new Point(197, 197)
			};
		}
	}

	/**
	 * Built for PUZZLE_4 from puzzle6 resources. It has four pieces: sheep, horse, cow and bird.
	 */
	private static class FarmAnimalsPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle6_background_960x640;
		}

		@Override
		public Point getStartPoint() {
			return new Point(49, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle6_sheep_shadow_271x271,
					R.drawable.puzzle6_horse_shadow_271x271,
					R.drawable.puzzle6_cow_shadow_271x271,
					R.drawable.puzzle6_bird_shadow_271x271
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The sheep shadow starts at y -9. The remaining shadows step down to 466 in index
			// order.
			return new Point[]{
					new Point(106, -9),
					new Point(120, 148),
					new Point(104, 314),
					new Point(106, 466)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle6_sheep_256x256,
					R.drawable.puzzle6_horse_256x256,
					R.drawable.puzzle6_cow_256x256,
					R.drawable.puzzle6_bird_256x256
			};
		}

		@Override
		public Point[] getHoleSizes() {
			return new Point[]{
					new Point(248, 178),
					new Point(250, 226),
					new Point(247, 192),
					new Point(248, 190)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle6_sheep_hole,
					R.drawable.puzzle6_horse_hole,
					R.drawable.puzzle6_cow_hole,
					R.drawable.puzzle6_bird_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			// The hole positions alternate between two columns, near x 450 and x 800, and their y
			// values are not in index order.
			return new Point[]{
					new Point(801, 397),
					new Point(461, 324),
					new Point(793, 177),
					new Point(449, 47)
			};
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.sheep_shortsound,
					R.raw.horse_shortsound,
					R.raw.cow_shortsound,
					R.raw.bird_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			return new Point[] {
					new Point(177, 177),
					new Point(177, 177),
					new Point(177, 177),
					new Point(177, 177)
			};
		}
	}

	/**
	 * Built for PUZZLE_5 from puzzle2 resources. It has three pieces: bulldozer, digger and
	 * forklift.
	 */
	private static class ConstructionVehiclesPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle2_background_960x640;
		}

		@Override
		public Point getStartPoint() {
			return new Point(49, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle2_bulldozer_shadow_271x271 ,
					R.drawable.puzzle2_digger_shadow_270x197 ,
					R.drawable.puzzle2_forklift_shadow_271x271
			};
		}

		@Override
		public Point[] getShadowPositions() {
			return new Point[]{
					new Point(86, 8),
					new Point(90, 242),
					new Point(78, 390)
			};
		}

		@Override
		public int[] getItemIds() {
			// The digger item and shadow drawables carry the same 270x197 size in their names,
			// unlike the square 256 by 256 items beside them.
			return new int[]{
					R.drawable.puzzle2_bulldozer_256x256 ,
					R.drawable.puzzle2_digger_270x197,
					R.drawable.puzzle2_forklift_256x256
			};
		}

		@Override
		public Point[] getHoleSizes() {
			return new Point[]{
					new Point(238, 214),
					new Point(249, 139),
					new Point(227, 183)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle2_bulldozer_hole,
					R.drawable.puzzle2_digger_hole,
					R.drawable.puzzle2_forklift_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(435, 304),
					new Point(712, 184),
					new Point(805, 375)
			};
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.bulldozer_shortsound,
					R.raw.digger_shortsound,
					R.raw.forklift_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// The digger at index 1 is the only item here that is not square, 216 by 158, in line
			// with its wider drawable.
			return new Point[] {
					new Point(205, 205),
					new Point(216, 158),
					new Point(205, 205)
			};
		}
	}

	/**
	 * Built for PUZZLE_6 from puzzle5 resources. It has four pieces: helicopter, balloon, airplane
	 * and rocket.
	 */
	private static class AircraftPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle5_background_960x640;
		}

		@Override
		public Point getStartPoint() {
			return new Point(49, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle5_helicopter_shadow_271x271 ,
					R.drawable.puzzle5_ballon_shadow_271x271 ,
					R.drawable.puzzle5_airplane_shadow_326x258 ,
					R.drawable.puzzle5_rocket_shadow_271x271
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The helicopter shadow starts at y -15. The airplane shadow at index 2 sits further
			// left, at x 70, than the others at 116 or 142.
			return new Point[]{
					new Point(116, -15),
					new Point(142, 170),
					new Point(70, 322),
					new Point(116, 458)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle5_helicopter_256x256 ,
					R.drawable.puzzle5_ballon_256x256 ,
					R.drawable.puzzle5_airplane_326x258 ,
					R.drawable.puzzle5_rocket_256x256
			};
		}

		@Override
		public Point[] getHoleSizes() {
			return new Point[]{
					new Point(240, 193),
					new Point(187, 230),
					new Point(289, 225),
					new Point(225, 175)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle5_helicopter_hole,
					R.drawable.puzzle5_ballon_hole,
					R.drawable.puzzle5_airplane_hole,
					R.drawable.puzzle5_rocket_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(812, 376),
					new Point(818, 71),
					new Point(455, 316),
					new Point(463, 77)
			};
		}

		@Override
		public int[] getSoundIds() {
			// The balloon piece is spelled ballon in its drawable names and baloon in its sound
			// name. Each spelling must match its own generated R field.
			return new int[]{
					R.raw.helicopter_shortsound,
					R.raw.baloon_shortsound,
					R.raw.airplane_shortsound,
					R.raw.rocket_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// The airplane item at index 2 is 225 by 178, wider than the 177 by 177 shared by the
			// other three pieces.
			return new Point[] {
					new Point(177, 177),
					new Point(177, 177),
					new Point(225, 178),
					new Point(177, 177)
			};
		}
	}

	/**
	 * Built for PUZZLE_7 from puzzle4 resources. It has three pieces: elephant, lion and monkey.
	 */
	private static class ZooPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle4_background_960x640;
		}

		@Override
		public Point getStartPoint() {
			return new Point(49, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle4_elephant_shadow_271x271 ,
					R.drawable.puzzle4_lion_shadow_271x271,
					R.drawable.puzzle4_monkey_shadow_271x271
			};
		}

		@Override
		public Point[] getShadowPositions() {
			return new Point[]{
					new Point(96, 20),
					new Point(90, 220),
					new Point(80, 416)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle4_elephant_256x256 ,
					R.drawable.puzzle4_lion_256x256,
					R.drawable.puzzle4_monkey_256x256
			};
		}

		@Override
		public Point[] getHoleSizes() {
			// All three holes are about 244 to 248 wide. Their heights run from 164 to 205.
			return new Point[]{
					new Point(248, 175),
					new Point(248, 164),
					new Point(244, 205)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle4_elephant_hole,
					R.drawable.puzzle4_lion_hole,
					R.drawable.puzzle4_monkey_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			// The monkey hole at index 2 is the only one placed high on the screen, at y 111. The
			// other two sit near y 360.
			return new Point[]{
					new Point(803, 364),
					new Point(438, 358),
					new Point(757, 111)
			};
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.elephant_shortsound,
					R.raw.lion_shortsound,
					R.raw.monkey_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			return new Point[] {
					new Point(197, 197),
					new Point(197, 197),
					new Point(197, 197)
			};
		}
	}

	/**
	 * Built for PUZZLE_8, the first constant whose number matches its puzzle8 resource prefix. It
	 * has five pieces: motorbike, car, racing car, boat and dump truck.
	 */
	private static class VehiclesPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle8_background_960x640;
		}

		@Override
		public Point getStartPoint() {
			return new Point(49, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle8_motorbike_shadow_271x271 ,
					R.drawable.puzzle8_car_shadow_271x271 ,
					R.drawable.puzzle8_racingcar_shadow_271x271 ,
					R.drawable.puzzle8_boat_shadow_271x271 ,
					R.drawable.puzzle8_dumptruck_shadow_271x271
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// Five shadows stacked by index, with y running from -1 to 470, so each gets roughly
			// 118 units of height.
			return new Point[]{
					new Point(124, -1),
					new Point(118, 118),
					new Point(122, 238),
					new Point(120, 352),
					new Point(124, 470)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle8_motorbike_256x256 ,
					R.drawable.puzzle8_car_256x256 ,
					R.drawable.puzzle8_racingcar_256x256 ,
					R.drawable.puzzle8_boat_256x256 ,
					R.drawable.puzzle8_dumptruck_256x256
			};
		}

		@Override
		public Point[] getHoleSizes() {
			return new Point[]{
					new Point(220, 237),
					new Point(242, 155),
					new Point(238, 175),
					new Point(243, 171),
					new Point(241, 177)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle8_motorbike_hole,
					R.drawable.puzzle8_car_hole,
					R.drawable.puzzle8_racingcar_hole,
					R.drawable.puzzle8_boat_hole,
					R.drawable.puzzle8_dumptruck_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(844, 343),
					new Point(542, 430),
					new Point(481, 256),
					new Point(462, 56),
					new Point(803, 130)
			};
		}

		@Override
		public int[] getSoundIds() {
			// The last sound, truck_shortsound, belongs to the dump truck at index 4. The entries
			// are paired by index, not by name.
			return new int[]{
					R.raw.motorbike_shortsound,
					R.raw.car_shortsound,
					R.raw.racingcar_shortsound,
					R.raw.boat_shortsound,
					R.raw.truck_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// All five items are 160 by 160, the smallest shared size among levels whose items are
			// all the same size.
			return new Point[] {
					new Point(160, 160),
					new Point(160, 160),
					new Point(160, 160),
					new Point(160, 160),
					new Point(160, 160)
			};
		}
	}

	/**
	 * Built for PUZZLE_9, with six pieces, the most of any level. It also has the only start point
	 * with y 243 instead of 234.
	 */
	private static class MusicalInstrumentsPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle9_background_960x640;
		}

		@Override
		public Point getStartPoint() {
			return new Point(13, 243);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle9_accordion_shadow_271x271 ,
					R.drawable.puzzle9_trumpet_shadow_271x271 ,
					R.drawable.puzzle9_violin_shadow_271x271 ,

					R.drawable.puzzle9_drums_shadow_271x271,
					R.drawable.puzzle9_guitar_shadow_271x271 ,
					R.drawable.puzzle9_piano_shadow_271x271
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The shadows form two columns: accordion, trumpet, drums and piano near x 40, and
			// violin and guitar near x 110–118. Index order therefore does not follow y.
			return new Point[]{
					new Point(42, 6),
					new Point(46, 180),
					new Point(118, 132),

					new Point(40, 298),
					new Point(110, 432),
					new Point(36, 510)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle9_accordion_256x256 ,
					R.drawable.puzzle9_trumpet_256x256 ,
					R.drawable.puzzle9_violin_256x256 ,

					R.drawable.puzzle9_drums_256x256,
					R.drawable.puzzle9_guitar_256x256 ,
					R.drawable.puzzle9_piano_256x256
			};
		}

		@Override
		public Point[] getHoleSizes() {
			// The violin hole at index 2, 190 by 198, is much narrower than the others, which are
			// 237 to 247 wide.
			return new Point[]{
					new Point(245, 230),
					new Point(237, 236),
					new Point(190, 198),
					new Point(245, 217),
					new Point(247, 241),
					new Point(243, 217)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle9_accordion_hole,
					R.drawable.puzzle9_trumpet_hole,
					R.drawable.puzzle9_violin_hole,
					R.drawable.puzzle9_drums_hole,
					R.drawable.puzzle9_guitar_hole,
					R.drawable.puzzle9_piano_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(294, 326),
					new Point(558, 237),
					new Point(567, 64),
					new Point(809, 84),
					new Point(806, 306),
					new Point(293, 57)
			};
		}

		@Override
		List<Integer> getUncorrectedPieces() {
			List<Integer> list = new ArrayList<Integer>();
			list.add(0);
			list.add(1);
			list.add(2);
			list.add(3);
			list.add(4);
			list.add(5);
			return list;
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.accordion_shortsound,
					R.raw.trumpet_shortsound,
					R.raw.violin_shortsound,
					R.raw.drums_shortsound,
					R.raw.guitar_shortsound,
					R.raw.piano_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// Every item is 131 by 131, smaller than in most levels, which leaves room for six
			// pieces.
			return new Point[] {
					new Point(131, 131),
					new Point(131, 131),
					new Point(131, 131),
					new Point(131, 131),
					new Point(131, 131),
					new Point(131, 131)
			};
		}
	}

	/**
	 * Built for PUZZLE_10. From this level on, drawable names carry no pixel sizes. It has three
	 * pieces: toothbrush, washing machine and vacuum cleaner.
	 */
	private static class HouseholdAppliancesPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle10_background;
		}

		@Override
		public Point getStartPoint() {
			return new Point(25, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle10_toothbrush_shadow,
					R.drawable.puzzle10_washingmachine_shadow,
					R.drawable.puzzle10_vacuumcleaner_shadow
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The vacuum cleaner at index 2 sits between the other two on screen, at y 192. The
			// washing machine at index 1 is lowest, at 450.
			return new Point[]{
					new Point(74, 12),
					new Point(67, 450),
					new Point(23, 192)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle10_toothbrush,
					R.drawable.puzzle10_washingmachine,
					R.drawable.puzzle10_vacuumcleaner
			};
		}

		@Override
		public Point[] getHoleSizes() {
			// The tall hole shapes, with heights of 379 and 337 for the toothbrush and vacuum
			// cleaner, are the largest heights among this level's holes.
			return new Point[]{
					new Point(201, 379),
					new Point(186, 225),
					new Point(203, 337)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle10_toothbrush_hole,
					R.drawable.puzzle10_washingmachine_hole,
					R.drawable.puzzle10_vacuumcleaner_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(394, 200),
					new Point(676, 81),
					new Point(847, 218)
			};
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.toothbrush_shortsound,
					R.raw.washingmachine_shortsound,
					R.raw.vacuumcleaner_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// The toothbrush item is 265 by 265, larger than the washing machine at 172 even
			// though its hole is narrower.
			return new Point[] {
					new Point(265, 265),
					new Point(172, 172),
					new Point(228, 228)
			};
		}
	}

	/**
	 * Built for PUZZLE_11. It has four pieces: harmonica, clarinet, saxophone and flute.
	 */
	private static class WoodwindPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle11_background;
		}

		@Override
		public Point getStartPoint() {
			return new Point(25, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle11_harmonica_shadow,
					R.drawable.puzzle11_clarinet_shadow,
					R.drawable.puzzle11_saxophone_shadow,
					R.drawable.puzzle11_flute_shadow
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The harmonica shadow starts at y -16. The flute shadow at index 3 sits far left, at
			// x 16.
			return new Point[]{
					new Point(80, -16),
					new Point(68, 120),
					new Point(69, 296),
					new Point(16, 397)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle11_harmonica,
					R.drawable.puzzle11_clarinet,
					R.drawable.puzzle11_saxophone,
					R.drawable.puzzle11_flute
			};
		}

		@Override
		public Point[] getHoleSizes() {
			return new Point[]{
					new Point(299, 166),
					new Point(285, 288),
					new Point(285, 261),
					new Point(188, 309)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle11_harmonica_hole,
					R.drawable.puzzle11_clarinet_hole,
					R.drawable.puzzle11_saxophone_hole,
					R.drawable.puzzle11_flute_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(401, 369),
					new Point(760, 73),
					new Point(751, 320),
					new Point(445, 54)
			};
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.harmonica_shortsound,
					R.raw.clarinet_shortsound,
					R.raw.saxophone_shortsound,
					R.raw.flute_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// The first three items share 206 by 206. The flute at index 3 is 221 by 221.
			return new Point[] {
					new Point(206, 206),
					new Point(206, 206),
					new Point(206, 206),
					new Point(221, 221)
			};
		}
	}

	/**
	 * Built for PUZZLE_12, with five pieces. The two strawberry pieces at indices 0 and 2 have
	 * their own drawables, holes and sounds, so they cannot share a slot.
	 */
	private static class FruitPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle12_background;
		}

		@Override
		public Point getStartPoint() {
			return new Point(25, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle12_strawberry1_shadow,
					R.drawable.puzzle12_blueberry_shadow,
					R.drawable.puzzle12_strawberry2_shadow,
					R.drawable.puzzle12_pear_shadow,
					R.drawable.puzzle12_apple_shadow
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The shadows zigzag between x values near 51–70 and 167–168, so their y order differs
			// from index order: the blueberry at index 1 is highest, at y 10.
			return new Point[]{
					new Point(167, 126),
					new Point(70, 10),
					new Point(168, 347),
					new Point(51, 227),
					new Point(68, 470)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle12_strawberry1,
					R.drawable.puzzle12_blueberry,
					R.drawable.puzzle12_strawberry2,
					R.drawable.puzzle12_pear,
					R.drawable.puzzle12_apple
			};
		}

		@Override
		public Point[] getHoleSizes() {
			// The first strawberry hole, 81 by 108, is the smallest hole in this level.
			return new Point[]{
					new Point(81, 108),
					new Point(224, 134),
					new Point(108, 129),
					new Point(181, 198),
					new Point(170, 201)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle12_strawberry1_hole,
					R.drawable.puzzle12_blueberry_hole,
					R.drawable.puzzle12_strawberry2_hole,
					R.drawable.puzzle12_pear_hole,
					R.drawable.puzzle12_apple_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(434, 384),
					new Point(857, 457),
					new Point(515, 462),
					new Point(729, 205),
					new Point(424, 92)
			};
		}

		@Override
		public int[] getSoundIds() {
			// Sounds are matched by index. The second strawberry uses strawberries2_sound, whose
			// name has no short part, unlike its neighbours.
			return new int[]{
					R.raw.strawberries1_shortsound,
					R.raw.blueberries_shortsound,
					R.raw.strawberries2_sound,
					R.raw.pear_shortsound,
					R.raw.apple_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// The blueberry at index 1 is 171 by 130, the only item in this level that is not
			// square.
			return new Point[] {
					new Point(127, 127),
					new Point(171, 130),
					new Point(160, 160),
					new Point(151, 151),
					new Point(145, 145)
			};
		}
	}

	/**
	 * Built for PUZZLE_13. It has four pieces: fork, knife, plate and spoon.
	 */
	private static class CutleryPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle13_background;
		}

		@Override
		public Point getStartPoint() {
			return new Point(25, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle13_fork_shadow,
					R.drawable.puzzle13_knife_shadow,
					R.drawable.puzzle13_plate_shadow,
					R.drawable.puzzle13_spoon_shadow
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The knife shadow starts at x -8, so negative values occur on the horizontal axis as
			// well as the vertical.
			return new Point[]{
					new Point(121, 36),
					new Point(-8, 18),
					new Point(57, 267),
					new Point(59, 457)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle13_fork,
					R.drawable.puzzle13_knife,
					R.drawable.puzzle13_plate,
					R.drawable.puzzle13_spoon
			};
		}

		@Override
		public Point[] getHoleSizes() {
			// The fork and knife holes are narrow and tall, about 37 by 340, while the spoon hole
			// is wide and flat at 341 by 61. Each size matches its own piece only at its own
			// index.
			return new Point[]{
					new Point(37, 339),
					new Point(36, 341),
					new Point(377, 377),
					new Point(341, 61)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle13_fork_hole,
					R.drawable.puzzle13_knife_hole,
					R.drawable.puzzle13_plate_hole,
					R.drawable.puzzle13_spoon_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			// The fork and knife holes share y 188, 559 apart on x. The plate hole lies between
			// them, at x 532.
			return new Point[]{
					new Point(427, 188),
					new Point(986, 188),
					new Point(532, 170),
					new Point(536, 77)
			};
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.fork_shortsound,
					R.raw.knife_shortsound,
					R.raw.plate_shortsound,
					R.raw.spoon_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// The plate at index 2 is 245 by 245. The fork, knife and spoon share 225 by 225.
			return new Point[] {
					new Point(225, 225),
					new Point(225, 225),
					new Point(245, 245),
					new Point(225, 225)
			};
		}
	}

	/**
	 * Built for PUZZLE_14. It has four pieces: saucepan, stove and two frying pans, each frying
	 * pan with its own drawables and sound.
	 */
	private static class KitchenPansPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle14_background;
		}

		@Override
		public Point getStartPoint() {
			return new Point(25, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle14_saucepan_shadow,
					R.drawable.puzzle14_stove_shadow,
					R.drawable.puzzle14_fryingpan1_shadow,
					R.drawable.puzzle14_fryingpan2_shadow
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The stove shadow at index 1 is the highest, at y 11. The saucepan at index 0 sits
			// lower, at 263.
			return new Point[]{
					new Point(125, 263),
					new Point(87, 11),
					new Point(13, 384),
					new Point(111, 431)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle14_saucepan,
					R.drawable.puzzle14_stove,
					R.drawable.puzzle14_fryingpan1,
					R.drawable.puzzle14_fryingpan2
			};
		}

		@Override
		public Point[] getHoleSizes() {
			return new Point[]{
					new Point(169, 97),
					new Point(214, 304),
					new Point(93, 147),
					new Point(129, 205)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle14_saucepan_hole,
					R.drawable.puzzle14_stove_hole,
					R.drawable.puzzle14_fryingpan1_hole,
					R.drawable.puzzle14_fryingpan2_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(791, 174),
					new Point(763, 271),
					new Point(437, 55),
					new Point(562, 51)
			};
		}

		@Override
		public int[] getSoundIds() {
			// The saucepan at index 0 is paired with pot_shortsound. As everywhere, index alone
			// ties a sound to its piece.
			return new int[]{
					R.raw.pot_shortsound,
					R.raw.stove_shortsound,
					R.raw.fryingpan1_shortsound,
					R.raw.fryingpan2_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// The stove, 165 by 250, is the only item size across all levels whose y is larger
			// than its x.
			return new Point[] {
					new Point(156, 156),
					new Point(165, 250),
					new Point(156, 156),
					new Point(217, 217)
			};
		}
	}

	/**
	 * Built for PUZZLE_15. It has three pieces: pen, football and computer.
	 */
	private static class OfficeItemsPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle15_background;
		}

		@Override
		public Point getStartPoint() {
			return new Point(25, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle15_pen_shadow,
					R.drawable.puzzle15_football_shadow,
					R.drawable.puzzle15_computer_shadow
			};
		}

		@Override
		public Point[] getShadowPositions() {
			return new Point[]{
					new Point(45, 224),
					new Point(100, 42),
					new Point(58, 403)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle15_pen,
					R.drawable.puzzle15_football,
					R.drawable.puzzle15_computer
			};
		}

		@Override
		public Point[] getHoleSizes() {
			// The pen hole, 275 by 72, is wide and shallow. The football hole is square at 167.
			return new Point[]{
					new Point(275, 72),
					new Point(167, 167),
					new Point(309, 241)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle15_pen_hole,
					R.drawable.puzzle15_football_hole,
					R.drawable.puzzle15_computer_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(773, 459),
					new Point(810, 214),
					new Point(397, 120)
			};
		}

		@Override
		public int[] getSoundIds() {
			// The football at index 1 uses ball_shortsound.
			return new int[]{
					R.raw.pen_shortsound,
					R.raw.ball_shortsound,
					R.raw.computer_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// The computer item, 214 by 170, is the only one here that is not square.
			return new Point[] {
					new Point(130, 130),
					new Point(134, 134),
					new Point(214, 170)
			};
		}
	}

	/**
	 * Built for PUZZLE_16. It has four pieces: lamp, table, chair and bed.
	 */
	private static class FurniturePuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle16_background;
		}

		@Override
		public Point getStartPoint() {
			return new Point(25, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle16_lamp_shadow,
					R.drawable.puzzle16_table_shadow,
					R.drawable.puzzle16_chair_shadow,
					R.drawable.puzzle16_bed_shadow
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// The chair shadow at index 2 sits almost at the origin, at (3, 5), above the lamp at
			// y 91, although it comes later in index order.
			return new Point[]{
					new Point(145, 91),
					new Point(41, 275),
					new Point(3, 5),
					new Point(72, 455)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle16_lamp,
					R.drawable.puzzle16_table,
					R.drawable.puzzle16_chair,
					R.drawable.puzzle16_bed
			};
		}

		@Override
		public Point[] getHoleSizes() {
			// The lamp hole, 91 by 253, is the narrowest of the four.
			return new Point[]{
					new Point(91, 253),
					new Point(252, 230),
					new Point(166, 286),
					new Point(248, 186)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle16_lamp_hole,
					R.drawable.puzzle16_table_hole,
					R.drawable.puzzle16_chair_hole,
					R.drawable.puzzle16_bed_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(673, 50),
					new Point(591, 336),
					new Point(887, 271),
					new Point(391, 154)
			};
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.lamp_shortsound,
					R.raw.table_shortsound,
					R.raw.chair_shortsound,
					R.raw.bed_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			return new Point[] {
					new Point(200, 200),
					new Point(215, 215),
					new Point(223, 223),
					new Point(193, 193)
			};
		}
	}

	/**
	 * Built for PUZZLE_17, the last constant with a case. It has four pieces: bee, owl, frog and
	 * bear.
	 */
	private static class BeeOwlFrogBearPuzzle extends PuzzleLevel {
		@Override
		public int getBackgroundIcon() {
			return R.drawable.iphone_puzzle17_background;
		}

		@Override
		public Point getStartPoint() {
			return new Point(25, 234);
		}

		@Override
		public int[] getShadowIds() {
			return new int[]{
					R.drawable.puzzle17_bee_shadow,
					R.drawable.puzzle17_owl_shadow,
					R.drawable.puzzle17_frog_shadow,
					R.drawable.puzzle17_bear_shadow
			};
		}

		@Override
		public Point[] getShadowPositions() {
			// These shadows run top to bottom in index order, with y from 3 to 491.
			return new Point[]{
					new Point(72, 3),
					new Point(95, 170),
					new Point(102, 367),
					new Point(94, 491)
			};
		}

		@Override
		public int[] getItemIds() {
			return new int[]{
					R.drawable.puzzle17_bee,
					R.drawable.puzzle17_owl,
					R.drawable.puzzle17_frog,
					R.drawable.puzzle17_bear
			};
		}

		@Override
		public Point[] getHoleSizes() {
			return new Point[]{
					new Point(178, 160),
					new Point(190, 221),
					new Point(154, 123),
					new Point(180, 162)
			};
		}

		@Override
		public int[] getHoleIds() {
			return new int[]{
					R.drawable.puzzle17_bee_hole,
					R.drawable.puzzle17_owl_hole,
					R.drawable.puzzle17_frog_hole,
					R.drawable.puzzle17_bear_hole
			};
		}

		@Override
		public Point[] getHolePositions() {
			return new Point[]{
					new Point(411, 304),
					new Point(807, 53),
					new Point(858, 468),
					new Point(388, 133)
			};
		}
		@Override
		List<Integer> getUncorrectedPieces() {
			List<Integer> list = new ArrayList<Integer>();
			list.add(1);
			return list;
		}

		@Override
		public int[] getSoundIds() {
			return new int[]{
					R.raw.bee_shortsound,
					R.raw.owl_shortsound,
					R.raw.frog_shortsound,
					R.raw.bear_shortsound
			};
		}

		@Override
		public Point[] getItemSizes() {
			// The frog, 131 by 105, and the bear, 147 by 132, are not square. The bee and owl are.
			return new Point[] {
					new Point(164, 164),
					new Point(178, 178),
					new Point(131, 105),
					new Point(147, 132)
			};
		}
	}
}
