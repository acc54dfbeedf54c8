package com.rallevik.vpn.database

import com.rallevik.vpn.manager.ConfigManager
import com.rallevik.vpn.model.AngConfig

class MainData {
    companion object {
        /**
         * Assigned once, on first access to MainData's companion object, by running
         * initServerList.
         */
        var serverList: MutableList<AngConfig.VmessBean> = initServerList()
        /**
         * Builds a fresh list on each call; a null from loadServerConfig drops that entry without
         * any error, so the result holds from zero to six items.
         */
        private fun initServerList(): MutableList<AngConfig.VmessBean> {
            val list = mutableListOf<AngConfig.VmessBean>()

            val configHK1 =
                "vmess://eyJhZGQiOiJ2MmhrMi5sMS5zc25zcy5saXZlIiwiYWlkIjoiMTAiLCJob3N0IjoidjJoazIubDEuc3Nuc3MubGl2ZSIsImlkIjoiNTQyYzhkMGMtZWI1Zi00ZWZmLTkwNWYtYWQxMDg3ZDM3ZGVkIiwibmV0Ijoid3MiLCJwYXRoIjoiL2luZGV4IiwicG9ydCI6NDQzLCJwcyI6Iummmea4r+Wkp+a1gemHjzJMIiwidGxzIjoidGxzIiwidHlwZSI6Im5vbmUiLCJ2IjoiMiJ9"
            val vmessConfig1 = ConfigManager.loadServerConfig(configHK1)
            if (vmessConfig1 != null) {
                // Replaces whatever remarks the loaded bean carried with this fixed display label.
                vmessConfig1.remarks = "HongKong-1"
                // All three Hong Kong entries share subid "hk", so only remarks tells them apart.
                vmessConfig1.subid = "hk"
                list.add(vmessConfig1)
            }

            val configHK2 =
                "vmess://eyJhZGQiOiJ2MmhrMy5sMS5zc25zcy5saXZlIiwiYWlkIjoiMTAiLCJob3N0IjoidjJoazMubDEuc3Nuc3MubGl2ZSIsImlkIjoiNTQyYzhkMGMtZWI1Zi00ZWZmLTkwNWYtYWQxMDg3ZDM3ZGVkIiwibmV0Ijoid3MiLCJwYXRoIjoiL2luZGV4IiwicG9ydCI6NDQzLCJwcyI6Iummmea4r+Wkp+a1gemHjzNMIiwidGxzIjoidGxzIiwidHlwZSI6Im5vbmUiLCJ2IjoiMiJ9"
            val vmessConfig2 = ConfigManager.loadServerConfig(configHK2)
            if (vmessConfig2 != null) {
                vmessConfig2.remarks = "HongKong-2"
                vmessConfig2.subid = "hk"
                list.add(vmessConfig2)
            }

            val configHK3 =
                "vmess://eyJhZGQiOiJ2MmhrMS5sMS5zc25zcy5saXZlIiwiYWlkIjoiMTAiLCJob3N0IjoidjJoazEubDEuc3Nuc3MubGl2ZSIsImlkIjoiNTQyYzhkMGMtZWI1Zi00ZWZmLTkwNWYtYWQxMDg3ZDM3ZGVkIiwibmV0Ijoid3MiLCJwYXRoIjoiL2luZGV4IiwicG9ydCI6NDQzLCJwcyI6Iummmea4r+Wkp+a1gemHjzFMIiwidGxzIjoidGxzIiwidHlwZSI6Im5vbmUiLCJ2IjoiMiJ9"
            val vmessConfig3 = ConfigManager.loadServerConfig(configHK3)
            if (vmessConfig3 != null) {
                vmessConfig3.remarks = "HongKong-3"
                vmessConfig3.subid = "hk"
                list.add(vmessConfig3)
            }

            val configSG =
                "vmess://eyJhZGQiOiJ2MnNnLmwxLnNzbnNzLmxpdmUiLCJhaWQiOiIxMCIsImhvc3QiOiJ2MnNnLmwxLnNzbnNzLmxpdmUiLCJpZCI6IjU0MmM4ZDBjLWViNWYtNGVmZi05MDVmLWFkMTA4N2QzN2RlZCIsIm5ldCI6IndzIiwicGF0aCI6Ii9pbmRleCIsInBvcnQiOjQ0MywicHMiOiLmlrDliqDlnaHlpKfmtYHph49MIiwidGxzIjoidGxzIiwidHlwZSI6Im5vbmUiLCJ2IjoiMiJ9"
            val vmessConfigSG = ConfigManager.loadServerConfig(configSG)
            if (vmessConfigSG != null) {
                vmessConfigSG.remarks = "Singapore"
                // Each non-Hong Kong entry gets its own subid, so these codes are unique among the
                // six entries.
                vmessConfigSG.subid = "sg"
                list.add(vmessConfigSG)
            }

            val configUS =
                "vmess://eyJhZGQiOiJ2MnVzLmwxLnNzbnNzLmxpdmUiLCJhaWQiOiIxMCIsImhvc3QiOiJ2MnVzLmwxLnNzbnNzLmxpdmUiLCJpZCI6IjU0MmM4ZDBjLWViNWYtNGVmZi05MDVmLWFkMTA4N2QzN2RlZCIsIm5ldCI6IndzIiwicGF0aCI6Ii9pbmRleCIsInBvcnQiOjQ0MywicHMiOiLnvo7lm73lpKfmtYHph49MIiwidGxzIjoidGxzIiwidHlwZSI6Im5vbmUiLCJ2IjoiMiJ9"
            val vmessConfigUS = ConfigManager.loadServerConfig(configUS)
            if (vmessConfigUS != null) {
                vmessConfigUS.remarks = "America"
                vmessConfigUS.subid = "us"
                list.add(vmessConfigUS)
            }

            val configJP =
                "vmess://eyJhZGQiOiJ2MmpwLmwxLnNzbnNzLmxpdmUiLCJhaWQiOiIxMCIsImhvc3QiOiJ2MmpwLmwxLnNzbnNzLmxpdmUiLCJpZCI6IjU0MmM4ZDBjLWViNWYtNGVmZi05MDVmLWFkMTA4N2QzN2RlZCIsIm5ldCI6IndzIiwicGF0aCI6Ii9pbmRleCIsInBvcnQiOjQ0MywicHMiOiLml6XmnKzlpKfmtYHph49MIiwidGxzIjoidGxzIiwidHlwZSI6Im5vbmUiLCJ2IjoiMiJ9"
            val vmessConfigJP = ConfigManager.loadServerConfig(configJP)
            if (vmessConfigJP != null) {
                vmessConfigJP.remarks = "Japan"
                vmessConfigJP.subid = "jp"
                list.add(vmessConfigJP)
            }

            // The insertion order above is kept, but a failed load shifts every later entry: if
            // HK2 fails, Singapore sits at index 2 instead of 3.
            return list
        }
    }
}
