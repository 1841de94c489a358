/*
 * Maps each ThemeCategory to a set of drawable images and raw sound and voice resources.
 * forCategory picks a private subclass for the category, and each getter builds a new array on
 * every call, so callers may change what they get. Within one category the three arrays have the
 * same length and list the same items in the same order, so one index refers to one item. The
 * lengths are 18 for animals, 17 for home, 18 for vehicles, 10 for music and 9 for fruits.
 */
package com.calnedor.funforkids;

/**
 * Package-private and abstract, so instances come only from forCategory.
 */
abstract class CategoryAssets {

    /**
     * Getters return resource ids, not loaded resources. The image, sound and voice arrays line up
     * by position.
     */
    abstract int[] getImages();
    abstract int[] getSounds();
    abstract int[] getVoices();

    /**
     * Each call creates a new instance, and nothing is cached here. Switching on a null category
     * throws NullPointerException before any case is checked.
     */
    static CategoryAssets forCategory(ThemeCategory category) {
        switch (category) {
            case ANIMALS:
                return new AnimalAssets();
            case HOME:
                return new HomeAssets();
            case VEHICLES:
                return new VehicleAssets();
            case MUSIC:
                return new MusicAssets();
            case FRUITS:
                return new FruitAssets();
        }
        // Every current ThemeCategory constant has its own case, so only a constant without a case
        // reaches this fallback. Such a constant silently gets the animal assets.
        return new AnimalAssets();
    }

    /**
     * Animal category: 18 entries per array, starting with cat at index 0 and ending with bear at
     * index 17 in all three arrays.
     */
    private static class AnimalAssets extends CategoryAssets {

        @Override
        public int[] getImages() {
            // The public modifier widens the package-private abstract getter. Callers inside the
            // package see no difference.
            return new int[] { R.drawable.a01_cat, R.drawable.a02_dog,
                    R.drawable.a03_turtle,
                    R.drawable.a04_fish, R.drawable.a05_elephant,
                    R.drawable.a06_cow, R.drawable.a07_monkey,
                    R.drawable.a08_horse, R.drawable.a09_lion,
                    R.drawable.a10_pig, R.drawable.a11_frog,
                    R.drawable.a12_chicken, R.drawable.a13_rabbit,
                    R.drawable.a14_rooster, R.drawable.a15_owl,
                    R.drawable.a16_bird, R.drawable.a17_sheep,
                    R.drawable.a18_bear
            };
        }

        @Override
        int[] getSounds() {
            // Same order as getImages, so index 4 gives the elephant sound for the elephant image.
            return new int[] { R.raw.cat_sound, R.raw.dog_sound,
                    R.raw.turtle_sound,
                    R.raw.fish_sound, R.raw.elephant_sound,
                    R.raw.cow_sound, R.raw.monkey_sound,
                    R.raw.horse_sound, R.raw.lion_sound,
                    R.raw.pig_sound, R.raw.frog_sound,
                    R.raw.chicken_sound, R.raw.rabbit_sound,
                    R.raw.rooster_sound, R.raw.owl_sound,
                    R.raw.bird_sound, R.raw.sheep_sound,
                    R.raw.bear_sound
            };

        }

        @Override
        int[] getVoices() {
            // Voice clips in the same order as getImages and getSounds.
            return new int[] { R.raw.cat_voice, R.raw.dog_voice,
                    R.raw.turtle_voice,
                    R.raw.fish_voice, R.raw.elephant_voice,
                    R.raw.cow_voice, R.raw.monkey_voice,
                    R.raw.horse_voice, R.raw.lion_voice,
                    R.raw.pig_voice, R.raw.frog_voice,
                    R.raw.chicken_voice, R.raw.rabbit_voice,
                    R.raw.rooster_voice, R.raw.owl_voice,
                    R.raw.bird_voice, R.raw.sheep_voice,
                    R.raw.bear_voice
            };
        }
    }

    /**
     * Home category: 17 entries per array, from bed at index 0 to washing machine at index 16.
     */
    private static class HomeAssets extends CategoryAssets {

        @Override
        public int[] getImages() {
            // The spelling glas in the image, sound and voice names is the same in all three
            // arrays, and the arrays line up by it.
            return new int[] { R.drawable.a37_bed,
                    R.drawable.a38_chair,
                    R.drawable.a39_computer, R.drawable.a40_ball,
                    R.drawable.a41_fryingpan, R.drawable.a42_lamp,
                    R.drawable.a43_pen, R.drawable.a44_plate,
                    R.drawable.a45_pot, R.drawable.a46_fork,
                    R.drawable.a47_glas, R.drawable.a48_spoon,
                    R.drawable.a49_stove, R.drawable.a50_table,
                    R.drawable.a51_toothbrush, R.drawable.a52_vacuumcleaner,
                    R.drawable.a53_washingmachine
            };
        }

        @Override
        int[] getSounds() {
            // Sound ids in the same 17-item order as the images.
            return new int[] { R.raw.bed_sound, R.raw.chair_sound,
                    R.raw.computer_sound, R.raw.ball_sound,
                    R.raw.fryingpan_sound, R.raw.lamp_sound,
                    R.raw.pen_sound, R.raw.plate_sound,
                    R.raw.pot_sound, R.raw.fork_sound,
                    R.raw.glas_sound, R.raw.spoon_sound,
                    R.raw.stove_sound, R.raw.table_sound,
                    R.raw.toothbrush_sound, R.raw.vacuumcleaner_sound,
                    R.raw.washingmachine_sound
            };

        }

        @Override
        int[] getVoices() {
            // Voice ids in the same 17-item order as the images and sounds.
            return new int[] { R.raw.bed_voice,
                    R.raw.chair_voice,
                    R.raw.computer_voice, R.raw.ball_voice,
                    R.raw.fryingpan_voice, R.raw.lamp_voice,
                    R.raw.pen_voice, R.raw.plate_voice,
                    R.raw.pot_voice, R.raw.fork_voice,
                    R.raw.glas_voice, R.raw.spoon_voice,
                    R.raw.stove_voice, R.raw.table_voice,
                    R.raw.toothbrush_voice, R.raw.vacuumcleaner_voice,
                    R.raw.washingmachine_voice
            };
        }
    }

    /**
     * Vehicle category: 18 entries per array, from baloon at index 0 to spacerocket at index 17.
     */
    private static class VehicleAssets extends CategoryAssets {

        @Override
        public int[] getImages() {
            // The trailing comma after the last element is allowed in a Java array initializer and
            // adds no element, so the length stays 18.
            return new int[] { R.drawable.a19_baloon,
                    R.drawable.a20_ambulance,
                    R.drawable.a21_motorbike, R.drawable.a22_bus,
                    R.drawable.a23_tractor, R.drawable.a24_helicopter,
                    R.drawable.a25_truck,
                    R.drawable.a26_firetruck, R.drawable.a27_airplane,
                    R.drawable.a28_digger,
                    R.drawable.a29_racingcar, R.drawable.a30_boat,
                    R.drawable.a31_bulldozer,
                    R.drawable.a32_bike, R.drawable.a33_car,
                    R.drawable.a34_policecar, R.drawable.a35_train,
                    R.drawable.a36_spacerocket,
            };

        }

        @Override
        int[] getSounds() {
            // Sound ids in the same vehicle order, ending with spacerocket at index 17.
            return new int[] { R.raw.baloon_sound, R.raw.ambulance_sound,
                    R.raw.motorbike_sound, R.raw.bus_sound,
                    R.raw.tractor_sound, R.raw.helicopter_sound,
                    R.raw.truck_sound, R.raw.firetruck_sound,
                    R.raw.airplane_sound, R.raw.digger_sound,
                    R.raw.racingcar_sound, R.raw.boat_sound,
                    R.raw.bulldozer_sound, R.raw.bike_sound,
                    R.raw.car_sound, R.raw.policecar_sound,
                    R.raw.train_sound, R.raw.spacerocket_sound
            };
        }

        @Override
        int[] getVoices() {
            // Voice ids in the same vehicle order as the images and sounds.
            return new int[] { R.raw.baloon_voice,
                    R.raw.ambulance_voice,
                    R.raw.motorbike_voice, R.raw.bus_voice,
                    R.raw.tractor_voice, R.raw.helicopter_voice,
                    R.raw.truck_voice,
                    R.raw.firetruck_voice, R.raw.airplane_voice,
                    R.raw.digger_voice,
                    R.raw.racingcar_voice, R.raw.boat_voice,
                    R.raw.bulldozer_voice,
                    R.raw.bike_voice, R.raw.car_voice,
                    R.raw.policecar_voice, R.raw.train_voice,
                    R.raw.spacerocket_voice
            };
        }
    }

    /**
     * Music category: 10 entries per array, from harmonica at index 0 to flute at index 9.
     */
    private static class MusicAssets extends CategoryAssets {

        @Override
        public int[] getImages() {
            return new int[] { R.drawable.a54_harmonica,
                    R.drawable.a55_drums,
                    R.drawable.a56_guitar, R.drawable.a57_piano,
                    R.drawable.a58_trumpet, R.drawable.a59_violin,
                    R.drawable.a60_clarinet, R.drawable.a61_accordion,
                    R.drawable.a62_saxophone, R.drawable.a63_flute
            };
        }

        @Override
        int[] getSounds() {
            // Sound ids in the same instrument order as the images.
            return new int[] { R.raw.harmonica_sound, R.raw.drums_sound,
                    R.raw.guitar_sound, R.raw.piano_sound,
                    R.raw.trumpet_sound, R.raw.violin_sound,
                    R.raw.clarinet_sound, R.raw.accordion_sound,
                    R.raw.saxophone_sound, R.raw.flute_sound
            };

        }

        @Override
        int[] getVoices() {
            // Voice ids in the same instrument order as the images and sounds.
            return new int[] { R.raw.harmonica_voice,
                    R.raw.drums_voice,
                    R.raw.guitar_voice, R.raw.piano_voice,
                    R.raw.trumpet_voice, R.raw.violin_voice,
                    R.raw.clarinet_voice, R.raw.accordion_voice,
                    R.raw.saxophone_voice, R.raw.flute_voice
            };
        }
    }

    /**
     * Fruit category: 9 entries per array, from apple at index 0 to orange at index 8.
     */
    private static class FruitAssets extends CategoryAssets {

        @Override
        public int[] getImages() {
            return new int[] { R.drawable.a64_apple, R.drawable.a65_pear,
                    R.drawable.a66_blueberries,
                    R.drawable.a67_pineapple, R.drawable.a68_strawberries,
                    R.drawable.a69_raspberries, R.drawable.a70_banana,
                    R.drawable.a71_grapes, R.drawable.a72_orange
            };

        }

        @Override
        int[] getSounds() {
            // As with the vehicle images, the trailing comma adds no element, so this array also
            // has 9 entries.
            return new int[] { R.raw.apple_sound, R.raw.pear_sound,
                    R.raw.blueberries_sound, R.raw.pineapple_sound,
                    R.raw.strawberries_sound, R.raw.raspberries_sound,
                    R.raw.banana_sound, R.raw.grapes_sound, R.raw.orange_sound,
            };

        }

        @Override
        int[] getVoices() {
            // Voice ids in the same fruit order as the images and sounds.
            return new int[] { R.raw.apple_voice, R.raw.pear_voice,
                    R.raw.blueberries_voice,
                    R.raw.pineapple_voice, R.raw.strawberries_voice,
                    R.raw.raspberries_voice, R.raw.banana_voice,
                    R.raw.grapes_voice, R.raw.orange_voice
            };
        }
    }
}
