package org.bramenix.circularprogress;

public final class R {
    private R() {}
    
    public static final class array {
        private array() {}

        public static final int circular_default_color_sequence = 2130903040;
    }

    public static final class attr {
        private attr() {}

        public static final int angleAnimationDurationMillis = 2130968621;
        public static final int borderWidth = 2130968667;
        public static final int colorSequence = 2130968770;
        public static final int minSweepAngle = 2130969130;
        public static final int sweepAnimationDurationMillis = 2130969321;
    }

    public static final class color {
        private color() {}

        public static final int circular_blue = 2131099697;
        public static final int circular_green = 2131099698;
        public static final int circular_red = 2131099699;
        public static final int circular_yellow = 2131099700;
    }

    public static final class dimen {
        private dimen() {}

        public static final int circular_default_border_width = 2131165270;
    }

    public static final class integer {
        private integer() {}
        
        public static final int circular_default_angleAnimationDurationMillis = 2131361797;
        public static final int circular_default_miniSweepAngle = 2131361798;
        public static final int circular_default_sweepAnimationDuration = 2131361799;
    }

    public static final class styleable {
        private styleable() {}
        
        public static final int CircularProgressView_angleAnimationDurationMillis = 0;
        public static final int CircularProgressView_borderWidth = 1;
        public static final int CircularProgressView_colorSequence = 2;
        public static final int CircularProgressView_minSweepAngle = 3;
        public static final int CircularProgressView_sweepAnimationDurationMillis = 4;
        public static final int[] CircularProgressView = new int[] {
                2130968621,
                2130968667,
                2130968770,
                2130969130,
                2130969321
        };
    }
}
