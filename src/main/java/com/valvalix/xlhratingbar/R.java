package com.valvalix.xlhratingbar;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int numStars = 2130903708;
        public static final int rating = 2130903771;
        public static final int ratingViewClass = 2130903775;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int icon_star_full = 2131165315;
        public static final int icon_star_half = 2131165316;
        public static final int icon_star_none = 2131165317;

        private drawable() {
        }
    }

    public static final class id {
        public static final int iv_star = 2131231119;
        public static final int tv_state = 2131231699;

        private id() {
        }
    }

    public static final class layout {
        public static final int rating = 2131427488;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689499;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] XlHRatingBar = new int[]{2130903708, 2130903771, 2130903775};
        public static final int XlHRatingBar_numStars = 0;
        public static final int XlHRatingBar_rating = 1;
        public static final int XlHRatingBar_ratingViewClass = 2;

        private styleable() {
        }
    }
}
