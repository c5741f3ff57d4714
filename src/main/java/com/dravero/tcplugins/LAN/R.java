package com.dravero.tcplugins.LAN;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static final int black = 0x7f010000;
        public static final int whitegrey = 0x7f010001;
    }
    public static final class dimen {
        private dimen() {}
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;
    }
    public static final class drawable {
        private drawable() {}
        public static final int add = 0x7f030000;
        public static final int banner320x180 = 0x7f030001;
        public static final int configure = 0x7f030002;
        public static final int connection = 0x7f030003;
        public static final int icon = 0x7f030004;
        public static final int notification = 0x7f030005;
        public static final int xbutton = 0x7f030006;
    }
    public static final class id {
        private id() {}
        public static final int Button01 = 0x7f040000;
        public static final int Button02 = 0x7f040001;
        public static final int Button03 = 0x7f040002;
        public static final int Cancel = 0x7f040003;
        public static final int LinearLayout00 = 0x7f040004;
        public static final int LinearLayout01 = 0x7f040005;
        public static final int LinearLayout02 = 0x7f040006;
        public static final int LinearLayout02a = 0x7f040007;
        public static final int LinearLayout03 = 0x7f040008;
        public static final int LinearLayout04 = 0x7f040009;
        public static final int OK = 0x7f04000a;
        public static final int TextView02 = 0x7f04000b;
        public static final int TextView03 = 0x7f04000c;
        public static final int cryptPass = 0x7f04000d;
        public static final int editPass = 0x7f04000e;
        public static final int encrypt = 0x7f04000f;
        public static final int help1 = 0x7f040010;
        public static final int help2 = 0x7f040011;
        public static final int olderNasCompatibility = 0x7f040012;
        public static final int password = 0x7f040013;
        public static final int serverName = 0x7f040014;
        public static final int serverNameText = 0x7f040015;
        public static final int smb2 = 0x7f040016;
        public static final int smb3 = 0x7f040017;
        public static final int useOldNameLookup = 0x7f040018;
        public static final int userName = 0x7f040019;
    }
    public static final class layout {
        private layout() {}
        public static final int connect = 0x7f050000;
        public static final int main = 0x7f050001;
    }
    public static final class raw {
        private raw() {}
        public static final int license = 0x7f060000;
    }
    public static final class string {
        private string() {}
        public static final int Cancel = 0x7f070000;
        public static final int OK = 0x7f070001;
        public static final int about = 0x7f070002;
        public static final int about1 = 0x7f070003;
        public static final int aboutText = 0x7f070004;
        public static final int aboutText2 = 0x7f070005;
        public static final int aboutVersion = 0x7f070006;
        public static final int allowViaPhone = 0x7f070007;
        public static final int allowViaPhoneHint = 0x7f070008;
        public static final int app_name = 0x7f070009;
        public static final int app_name_dav = 0x7f07000a;
        public static final int changePassButton = 0x7f07000b;
        public static final int chooseBrowser = 0x7f07000c;
        public static final int copied = 0x7f07000d;
        public static final int deleteBeforeUpload = 0x7f07000e;
        public static final int disconnectAll = 0x7f07000f;
        public static final int downloadFile = 0x7f070010;
        public static final int downloadTC = 0x7f070011;
        public static final int encrypt = 0x7f070012;
        public static final int fingerprintChanged = 0x7f070013;
        public static final int firewallButton = 0x7f070014;
        public static final int firewallCheck = 0x7f070015;
        public static final int firewallServerName = 0x7f070016;
        public static final int firstTime = 0x7f070017;
        public static final int generalSettings = 0x7f070018;
        public static final int helpServer = 0x7f070019;
        public static final int helpServerDav = 0x7f07001a;
        public static final int helpUser = 0x7f07001b;
        public static final int invalidAddress = 0x7f07001c;
        public static final int lanConnectError = 0x7f07001d;
        public static final int licenses = 0x7f07001e;
        public static final int loginExternalBrowser = 0x7f07001f;
        public static final int masterpass = 0x7f070020;
        public static final int missingBrowserWarning = 0x7f070021;
        public static final int neededForGroups = 0x7f070022;
        public static final int newConnectionName = 0x7f070023;
        public static final int newItem = 0x7f070024;
        public static final int new_firewall = 0x7f070025;
        public static final int noInternet = 0x7f070026;
        public static final int oldNameLookup = 0x7f070027;
        public static final int olderNasCompatibility = 0x7f070028;
        public static final int openJcifsServer = 0x7f070029;
        public static final int password = 0x7f07002a;
        public static final int remote_service_started = 0x7f07002b;
        public static final int remote_service_stopped = 0x7f07002c;
        public static final int serverName = 0x7f07002d;
        public static final int setWinsServer = 0x7f07002e;
        public static final int settings = 0x7f07002f;
        public static final int switchToTC = 0x7f070030;
        public static final int title_aboutPlugin = 0x7f070031;
        public static final int title_editConnection = 0x7f070032;
        public static final int title_firewall = 0x7f070033;
        public static final int title_help = 0x7f070034;
        public static final int title_newConnection = 0x7f070035;
        public static final int title_newServer = 0x7f070036;
        public static final int turnOnNow = 0x7f070037;
        public static final int unicodeNames = 0x7f070038;
        public static final int userName = 0x7f070039;
        public static final int usercert = 0x7f07003a;
        public static final int winsServerInfo = 0x7f07003b;
    }
    public static final class style {
        private style() {}
        public static final int MainThemeBlack = 0x7f080000;
        public static final int MainThemeLight = 0x7f080001;
    }
    public static final class xml {
        private xml() {}
        public static final int mainpreferences = 0x7f090000;
        public static final int my_backup_rules = 0x7f090001;
    }
}
