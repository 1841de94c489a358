/*
 * The five theme categories, each with a drawable, a key string and featured and hidden flags. All
 * five use the same drawable, only ANIMALS is featured and none is hidden. getAssets builds new
 * asset tables on every call, while getSpriteSet builds its SpriteSet once per constant and caches
 * it.
 */
package com.calnedor.funforkids;

public enum ThemeCategory {

    ANIMALS(R.drawable.back_button_1_1_178x138, "animals", true),
    VEHICLES(R.drawable.back_button_1_1_178x138, "vehicles"),
    HOME(R.drawable.back_button_1_1_178x138, "home"),
    MUSIC(R.drawable.back_button_1_1_178x138, "music"),
    FRUITS(R.drawable.back_button_1_1_178x138, "fruits");

    private SpriteSet cachedSet;

    public final int resourceId;
    public final String key;
    public final boolean featured;
    public final boolean hidden;

    ThemeCategory(int resourceId, String key) {
        this(resourceId, key, false, false, false);
    }

    ThemeCategory(int resourceId, String key, boolean featured) {
        this(resourceId, key, featured, false, false);
    }

    ThemeCategory(int resourceId, String key, boolean featured, boolean hidden, boolean premium) {
        this.resourceId = resourceId;
        this.key = key;
        this.featured = featured;
        this.hidden = hidden;
    }

    public CategoryAssets getAssets() {
        return CategoryAssets.forCategory(this);
    }

    /**
     * Built on the first call and cached in the constant, so later calls return the same
     * SpriteSet.
     */
    public SpriteSet getSpriteSet() {
        if (cachedSet == null) {
            cachedSet = SpriteSet.forCategory(this);
        }
        return cachedSet;
    }
}
