package nl.valtetra.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int dr_logo = 2130771968;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2130837504;
    }
}
