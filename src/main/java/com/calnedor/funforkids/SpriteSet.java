/*
 * Supplies the image, question, sound and voice resource ids for one theme category as four
 * parallel arrays, with one subclass per category chosen by forCategory. getItem(i) reads index i
 * from each array and hands the four ids to Bounds.create, so entry i of every array must describe
 * the same item. Every array must also be at least count() long, and count() is the image array's
 * length. canCoexist is a separate static check that compares resource entry names by their
 * numeric suffix. Each array getter builds a new array on every call, so no state is shared
 * between calls or instances.
 */
package com.calnedor.funforkids;

import android.content.res.Resources;
import android.util.Log;

import app.gameengine.Bounds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Package-private and abstract. The five private nested subclasses below can be created only from
 * within this class, which is what forCategory does.
 */
abstract class SpriteSet {
    /**
     * A greedy (.*) followed by at least one digit. With find(), group 1 is every character before
     * the name's last digit: 'ball12' gives 'ball1' and 'a07_monkey' gives 'a0'. A name with no
     * digit does not match.
     */
    private static final Pattern suffixPattern = Pattern.compile("(.*)\\d+");

    /**
     * Takes the entry name of resourceId up to its last digit as a basename and returns false
     * if the entry name of any of the other ids is that basename followed only by digits.
     * Returns true if there is no such id or the entry name of resourceId has no digit.
     */
    static boolean canCoexist(int resourceId, Resources resources, int... otherIds) {
        // Resources.getResourceEntryName throws Resources.NotFoundException when the id is not a
        // valid resource.
        String name = resources.getResourceEntryName(resourceId);
        Matcher m = suffixPattern.matcher(name);
        // With no digit in the name there is no basename to compare, so the method falls through
        // to true.
        if (m.find()) {
            String basename = m.group(1);
            // An empty otherIds skips the loop and returns true. Passing resourceId itself in
            // otherIds yields false when its name ends in digits, because the name then matches
            // its own basename plus digits.
            for (int id : otherIds) {
                String otherName = resources.getResourceEntryName(id);
                // String.matches needs the whole name to match, so the other name must be exactly
                // the basename plus zero or more digits. With basename 'ball', the names 'ball',
                // 'ball3' and 'ball45' clash, but 'ball_red' and 'ball3a' do not. Because the
                // basename keeps all but the last digit, 'ball12' clashes with 'ball1' and
                // 'ball13' but not with 'ball2'.
                if (otherName.matches(basename + "\\d*$")) {
                    // Logs the first clash found and stops, so later ids are not checked.
                    Log.d("funka", basename + " can't coexist with " + otherName);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a SpriteSet that contains all drawable and audio assets associated with a
     * ThemeCategory.
     */
    static SpriteSet forCategory(ThemeCategory type) {
        // Creates a new instance on each call. The five listed categories map one to one; any
        // other ThemeCategory value falls to the default and gets animals, and a null type throws
        // NullPointerException at the switch.
        switch (type) {
            case ANIMALS:
                return new AnimalsCategory();
            case VEHICLES:
                return new VehiclesCategory();
            case HOME:
                return new HomeCategory();
            case MUSIC:
                return new MusicCategory();
            case FRUITS:
                return new FruitsCategory();
            default:
                return new AnimalsCategory();
        }
    }

    /**
     * Each private accessor calls its abstract getter, which builds a full array, and then indexes
     * it. An index outside that array throws ArrayIndexOutOfBoundsException.
     */
    private int getImage(int i) {
        return getImages()[i];
    }

    /**
     * Index i must also be valid for the question array, which count() does not check.
     */
    private int getQuestion(int i) {
        return getQuestions()[i];
    }

    /**
     * Sound ids are read by the same index, so the sound array must keep the image array's order.
     */
    private int getSound(int i) {
        return getSounds()[i];
    }

    /**
     * Voice lookup works the same way: position i must name the same item as image i.
     */
    private int getVoice(int i) {
        return getVoices()[i];
    }

    /**
     * Drawable ids, one per item; the length of this array defines count() for the category.
     */
    abstract int[] getImages();

    /**
     * Allocates the image array just to read its length: 9 for fruits, 10 for music, 17 for home,
     * and 18 each for vehicles and animals.
     */
    int count() {
        return getImages().length;
    }

    /**
     * Raw resource ids for each item's question, index-aligned with getImages().
     */
    abstract int[] getQuestions();

    /**
     * Raw resource ids for each item's sound, index-aligned with getImages().
     */
    abstract int[] getSounds();

    /**
     * Returns an object containing identifiers for the sound, voice, image, and question
     * associated with an index in the range [0..count()).
     */
    Bounds getItem(int i) {
        // Builds four arrays per call and passes the ids in the order sound, voice, image,
        // question. For fruits, getItem(2) passes R.raw.blueberries_sound,
        // R.raw.blueberries_voice, R.drawable.a66_blueberries and R.raw.blueberries_question.
        return Bounds.create(getSound(i), getVoice(i), getImage(i), getQuestion(i));
    }

    /**
     * Raw resource ids for each item's voice, index-aligned with getImages().
     */
    abstract int[] getVoices();

    /**
     * Nine fruit items; all four arrays list them in the same order, with apple first and orange
     * last.
     */
    private static class FruitsCategory extends SpriteSet {
        @Override
        int[] getImages() {
            // Image drawables a64 to a72 in sequence. Reordering these without reordering the
            // three raw arrays would pair an image with another fruit's audio.
            return new int[]{
                    R.drawable.a64_apple,
                    R.drawable.a65_pear,
                    R.drawable.a66_blueberries,
                    R.drawable.a67_pineapple,
                    R.drawable.a68_strawberries,
                    R.drawable.a69_raspberries,
                    R.drawable.a70_banana,
                    R.drawable.a71_grapes,
                    R.drawable.a72_orange
            };
        }

        @Override
        int[] getQuestions() {
            // Questions follow the image order, so index 0 is the apple question.
            return new int[]{
                    R.raw.apple_question,
                    R.raw.pear_question,
                    R.raw.blueberries_question,
                    R.raw.pineapple_question,
                    R.raw.strawberries_question,
                    R.raw.raspberries_question,
                    R.raw.banana_question,
                    R.raw.grapes_question,
                    R.raw.orange_question
            };
        }

        @Override
        int[] getSounds() {
            // Sounds in the same order. The length of 9 must stay equal to the image array's for
            // getItem to reach every index.
            return new int[]{
                    R.raw.apple_sound,
                    R.raw.pear_sound,
                    R.raw.blueberries_sound,
                    R.raw.pineapple_sound,
                    R.raw.strawberries_sound,
                    R.raw.raspberries_sound,
                    R.raw.banana_sound,
                    R.raw.grapes_sound,
                    R.raw.orange_sound
            };
        }

        @Override
        int[] getVoices() {
            // Voices, the last of the four parallel lists, again with nine entries from apple to
            // orange.
            return new int[]{
                    R.raw.apple_voice,
                    R.raw.pear_voice,
                    R.raw.blueberries_voice,
                    R.raw.pineapple_voice,
                    R.raw.strawberries_voice,
                    R.raw.raspberries_voice,
                    R.raw.banana_voice,
                    R.raw.grapes_voice,
                    R.raw.orange_voice
            };
        }
    }

    /**
     * Ten musical instrument items, from harmonica at index 0 to flute at index 9.
     */
    private static class MusicCategory extends SpriteSet {
        @Override
        int[] getImages() {
            // Drawables a54 to a63; count() returns 10 for this category.
            return new int[]{
                    R.drawable.a54_harmonica,
                    R.drawable.a55_drums,
                    R.drawable.a56_guitar,
                    R.drawable.a57_piano,
                    R.drawable.a58_trumpet,
                    R.drawable.a59_violin,
                    R.drawable.a60_clarinet,
                    R.drawable.a61_accordion,
                    R.drawable.a62_saxophone,
                    R.drawable.a63_flute
            };
        }

        @Override
        int[] getQuestions() {
            // Question ids aligned with the drawables; for example, index 3 pairs
            // R.raw.piano_question with R.drawable.a57_piano.
            return new int[]{
                    R.raw.harmonica_question,
                    R.raw.drums_question,
                    R.raw.guitar_question,
                    R.raw.piano_question,
                    R.raw.trumpet_question,
                    R.raw.violin_question,
                    R.raw.clarinet_question,
                    R.raw.accordion_question,
                    R.raw.saxophone_question,
                    R.raw.flute_question
            };
        }

        @Override
        int[] getSounds() {
            // Sound ids in the same order. Adding an instrument means adding one entry at the same
            // position in all four arrays.
            return new int[]{
                    R.raw.harmonica_sound,
                    R.raw.drums_sound,
                    R.raw.guitar_sound,
                    R.raw.piano_sound,
                    R.raw.trumpet_sound,
                    R.raw.violin_sound,
                    R.raw.clarinet_sound,
                    R.raw.accordion_sound,
                    R.raw.saxophone_sound,
                    R.raw.flute_sound
            };
        }

        @Override
        int[] getVoices() {
            // Voice ids, ten entries, index-aligned with the lists above.
            return new int[]{
                    R.raw.harmonica_voice,
                    R.raw.drums_voice,
                    R.raw.guitar_voice,
                    R.raw.piano_voice,
                    R.raw.trumpet_voice,
                    R.raw.violin_voice,
                    R.raw.clarinet_voice,
                    R.raw.accordion_voice,
                    R.raw.saxophone_voice,
                    R.raw.flute_voice
            };
        }
    }

    /**
     * Seventeen household items, with bed first and washingmachine last.
     */
    private static class HomeCategory extends SpriteSet {
        @Override
        int[] getImages() {
            // Drawables a37 to a53. count() is 17 here, so valid getItem indices are 0 to 16.
            return new int[]{
                    R.drawable.a37_bed,
                    R.drawable.a38_chair,
                    R.drawable.a39_computer,
                    R.drawable.a40_ball,
                    R.drawable.a41_fryingpan,
                    R.drawable.a42_lamp,
                    R.drawable.a43_pen,
                    R.drawable.a44_plate,
                    R.drawable.a45_pot,
                    R.drawable.a46_fork,
                    R.drawable.a47_glas,
                    R.drawable.a48_spoon,
                    R.drawable.a49_stove,
                    R.drawable.a50_table,
                    R.drawable.a51_toothbrush,
                    R.drawable.a52_vacuumcleaner,
                    R.drawable.a53_washingmachine
            };
        }

        @Override
        int[] getQuestions() {
            // Questions in drawable order; for example, index 10 is R.raw.glas_question beside
            // R.drawable.a47_glas.
            return new int[]{
                    R.raw.bed_question,
                    R.raw.chair_question,
                    R.raw.computer_question,
                    R.raw.ball_question,
                    R.raw.fryingpan_question,
                    R.raw.lamp_question,
                    R.raw.pen_question,
                    R.raw.plate_question,
                    R.raw.pot_question,
                    R.raw.fork_question,
                    R.raw.glas_question,
                    R.raw.spoon_question,
                    R.raw.stove_question,
                    R.raw.table_question,
                    R.raw.toothbrush_question,
                    R.raw.vacuumcleaner_question,
                    R.raw.washingmachine_question
            };
        }

        @Override
        int[] getSounds() {
            // Seventeen sound ids, in the same item order.
            return new int[]{
                    R.raw.bed_sound,
                    R.raw.chair_sound,
                    R.raw.computer_sound,
                    R.raw.ball_sound,
                    R.raw.fryingpan_sound,
                    R.raw.lamp_sound,
                    R.raw.pen_sound,
                    R.raw.plate_sound,
                    R.raw.pot_sound,
                    R.raw.fork_sound,
                    R.raw.glas_sound,
                    R.raw.spoon_sound,
                    R.raw.stove_sound,
                    R.raw.table_sound,
                    R.raw.toothbrush_sound,
                    R.raw.vacuumcleaner_sound,
                    R.raw.washingmachine_sound
            };
        }

        @Override
        int[] getVoices() {
            // Seventeen voice ids, ending with washingmachine at index 16 like the other three
            // arrays.
            return new int[]{
                    R.raw.bed_voice,
                    R.raw.chair_voice,
                    R.raw.computer_voice,
                    R.raw.ball_voice,
                    R.raw.fryingpan_voice,
                    R.raw.lamp_voice,
                    R.raw.pen_voice,
                    R.raw.plate_voice,
                    R.raw.pot_voice,
                    R.raw.fork_voice,
                    R.raw.glas_voice,
                    R.raw.spoon_voice,
                    R.raw.stove_voice,
                    R.raw.table_voice,
                    R.raw.toothbrush_voice,
                    R.raw.vacuumcleaner_voice,
                    R.raw.washingmachine_voice
            };
        }
    }

    /**
     * Eighteen vehicle items, from baloon to spacerocket.
     */
    private static class VehiclesCategory extends SpriteSet {
        @Override
        int[] getImages() {
            // Drawables a19 to a36. count() is 18, so valid indices run from 0 to 17.
            return new int[]{
                    R.drawable.a19_baloon,
                    R.drawable.a20_ambulance,
                    R.drawable.a21_motorbike,
                    R.drawable.a22_bus,
                    R.drawable.a23_tractor,
                    R.drawable.a24_helicopter,
                    R.drawable.a25_truck,
                    R.drawable.a26_firetruck,
                    R.drawable.a27_airplane,
                    R.drawable.a28_digger,
                    R.drawable.a29_racingcar,
                    R.drawable.a30_boat,
                    R.drawable.a31_bulldozer,
                    R.drawable.a32_bike,
                    R.drawable.a33_car,
                    R.drawable.a34_policecar,
                    R.drawable.a35_train,
                    R.drawable.a36_spacerocket
            };
        }

        @Override
        int[] getQuestions() {
            // Questions aligned with the drawables: index 7 is R.raw.firetruck_question beside
            // R.drawable.a26_firetruck.
            return new int[]{
                    R.raw.baloon_question,
                    R.raw.ambulance_question,
                    R.raw.motorbike_question,
                    R.raw.bus_question,
                    R.raw.tractor_question,
                    R.raw.helicopter_question,
                    R.raw.truck_question,
                    R.raw.firetruck_question,
                    R.raw.airplane_question,
                    R.raw.digger_question,
                    R.raw.racingcar_question,
                    R.raw.boat_question,
                    R.raw.bulldozer_question,
                    R.raw.bike_question,
                    R.raw.car_question,
                    R.raw.policecar_question,
                    R.raw.train_question,
                    R.raw.spacerocket_question
            };
        }

        @Override
        int[] getSounds() {
            // Sound ids for the same eighteen vehicles, in the same order.
            return new int[]{
                    R.raw.baloon_sound,
                    R.raw.ambulance_sound,
                    R.raw.motorbike_sound,
                    R.raw.bus_sound,
                    R.raw.tractor_sound,
                    R.raw.helicopter_sound,
                    R.raw.truck_sound,
                    R.raw.firetruck_sound,
                    R.raw.airplane_sound,
                    R.raw.digger_sound,
                    R.raw.racingcar_sound,
                    R.raw.boat_sound,
                    R.raw.bulldozer_sound,
                    R.raw.bike_sound,
                    R.raw.car_sound,
                    R.raw.policecar_sound,
                    R.raw.train_sound,
                    R.raw.spacerocket_sound
            };
        }

        @Override
        int[] getVoices() {
            // Voice ids; getItem(17) reads spacerocket from this array and from the other three.
            return new int[]{
                    R.raw.baloon_voice,
                    R.raw.ambulance_voice,
                    R.raw.motorbike_voice,
                    R.raw.bus_voice,
                    R.raw.tractor_voice,
                    R.raw.helicopter_voice,
                    R.raw.truck_voice,
                    R.raw.firetruck_voice,
                    R.raw.airplane_voice,
                    R.raw.digger_voice,
                    R.raw.racingcar_voice,
                    R.raw.boat_voice,
                    R.raw.bulldozer_voice,
                    R.raw.bike_voice,
                    R.raw.car_voice,
                    R.raw.policecar_voice,
                    R.raw.train_voice,
                    R.raw.spacerocket_voice
            };
        }
    }

    /**
     * Eighteen animal items. forCategory also returns this set for any ThemeCategory it does not
     * list.
     */
    private static class AnimalsCategory extends SpriteSet {
        @Override
        int[] getImages() {
            // Drawables a01 to a18, with cat at index 0 and bear at index 17.
            return new int[]{
                    R.drawable.a01_cat,
                    R.drawable.a02_dog,
                    R.drawable.a03_turtle,
                    R.drawable.a04_fish,
                    R.drawable.a05_elephant,
                    R.drawable.a06_cow,
                    R.drawable.a07_monkey,
                    R.drawable.a08_horse,
                    R.drawable.a09_lion,
                    R.drawable.a10_pig,
                    R.drawable.a11_frog,
                    R.drawable.a12_chicken,
                    R.drawable.a13_rabbit,
                    R.drawable.a14_rooster,
                    R.drawable.a15_owl,
                    R.drawable.a16_bird,
                    R.drawable.a17_sheep,
                    R.drawable.a18_bear
            };
        }

        @Override
        int[] getQuestions() {
            // Questions in the same order; for example, index 13 is R.raw.rooster_question beside
            // R.drawable.a14_rooster.
            return new int[]{
                    R.raw.cat_question,
                    R.raw.dog_question,
                    R.raw.turtle_question,
                    R.raw.fish_question,
                    R.raw.elephant_question,
                    R.raw.cow_question,
                    R.raw.monkey_question,
                    R.raw.horse_question,
                    R.raw.lion_question,
                    R.raw.pig_question,
                    R.raw.frog_question,
                    R.raw.chicken_question,
                    R.raw.rabbit_question,
                    R.raw.rooster_question,
                    R.raw.owl_question,
                    R.raw.bird_question,
                    R.raw.sheep_question,
                    R.raw.bear_question
            };
        }

        @Override
        int[] getSounds() {
            // Sound ids for the eighteen animals, index-aligned with the drawables.
            return new int[]{
                    R.raw.cat_sound,
                    R.raw.dog_sound,
                    R.raw.turtle_sound,
                    R.raw.fish_sound,
                    R.raw.elephant_sound,
                    R.raw.cow_sound,
                    R.raw.monkey_sound,
                    R.raw.horse_sound,
                    R.raw.lion_sound,
                    R.raw.pig_sound,
                    R.raw.frog_sound,
                    R.raw.chicken_sound,
                    R.raw.rabbit_sound,
                    R.raw.rooster_sound,
                    R.raw.owl_sound,
                    R.raw.bird_sound,
                    R.raw.sheep_sound,
                    R.raw.bear_sound
            };
        }

        @Override
        int[] getVoices() {
            // Voice ids, the fourth parallel list. Its length must match the image array's 18 for
            // getItem to work at every index.
            return new int[]{
                    R.raw.cat_voice,
                    R.raw.dog_voice,
                    R.raw.turtle_voice,
                    R.raw.fish_voice,
                    R.raw.elephant_voice,
                    R.raw.cow_voice,
                    R.raw.monkey_voice,
                    R.raw.horse_voice,
                    R.raw.lion_voice,
                    R.raw.pig_voice,
                    R.raw.frog_voice,
                    R.raw.chicken_voice,
                    R.raw.rabbit_voice,
                    R.raw.rooster_voice,
                    R.raw.owl_voice,
                    R.raw.bird_voice,
                    R.raw.sheep_voice,
                    R.raw.bear_voice
            };
        }
    }
}
