package com.example.poswrapper;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int btnSettings = 2131230811;
        public static int btnTestPrint = 2131230813;
        public static int swAutoPrint = 2131231130;
        public static int swNewOrderSound = 2131231131;
        public static int btnSave = 2131230810;
        public static int etBaseUrl = 2131230883;
        public static int spnTemplate = 2131231112;
        public static int etPaperWidth = 2131230887;
        public static int tilPaperWidth = 2131231165;
        public static int spnBtDevice = 2131231110;
        public static int spnPaperWidth = 2131231111;
        public static int rbDriverSunmi = 2131231061;
        public static int rbDriverImin = 2131231059;
        public static int rbDriverEscpos = 2131231057;
        public static int rbDriverGeneric = 2131231058;
        public static int rbDriverPreview = 2131231060;
        public static int rbDriverAuto = 2131231056;
        public static int btPrinterOptions = 2131230808;
        public static int genericPrintOptions = 2131230908;
        public static int etCustomCss = 2131230884;
        public static int tilCustomCss = 2131231162;
        public static int tvLicenseStatus = 2131231186;
        public static int tvLicenseExpiry = 2131231185;
        public static int etLicenseKey = 2131230886;
        public static int tilLicenseKey = 2131231164;
        public static int etLicenseEmail = 2131230885;
        public static int tilLicenseEmail = 2131231163;
        public static int btnActivateLicense = 2131230809;
        public static int btnSupportWebsite = 2131230812;
        public static int rgDriver = 2131231065;
        public static int webview = 2131231199;
        public static int etPrintMargin = 2131230888;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131820544;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int save = 2131624096;
        public static int site_url_hint = 2131624103;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165328;
    }
}
