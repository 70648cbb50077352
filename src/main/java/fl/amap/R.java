package fl.amap;

public final class R {

    private R() {
    }

    public static final class mipmap {

        public static int ic_launcher = 2131623936;

        private mipmap() {
        }

    }
}
