/*
 * Maps short configuration names to text recovered from scrambled literals, and answers name
 * lookups from that map. The single instance decodes every table entry once, when the class
 * initializes, through the nested holder's decode call, and keeps the results in a HashMap. A
 * lookup returns the stored text for a known name. Any other name is spliced into a separately
 * decoded default text right after its "REGFRMT:" marker, followed by a dash.
 */
package com.nordedex.iseek.license;

import java.util.HashMap;
import java.util.Map;

class ConfigStrings {

    /**
     * Private so that the static INSTANCE is the only object; the field initializers for configs
     * and configMap run before this empty body.
     */
    private ConfigStrings() {}

    /**
     * Created during class initialization, so the whole table is decoded before the first lookup
     * returns; lookup reads its map through this field.
     */
    private static ConfigStrings INSTANCE = new ConfigStrings();

    /**
     * Each entry pairs a name with a scrambled literal and the integer passed to the descrambler
     * with it; the map is built from this array, so the array must be initialized first, as its
     * declaration order here ensures.
     */
    private final KagiConfig[] configs = new KagiConfig[] {
            new KagiConfig("GADA","rrIR3sPSccPt%-ET2Wwx4cErrrrqh2rry#srwxoSrEAUr_hw4rA-PORrr4rbn5WEwra^e7yEON2XE_:iBRPy9-r rbA#iryrNw4WhwOsrA]hv2L-1srrL6#2rTj#Aiayi%XUcIr44ATBSrPBn2nu%.-#r_BEDrWEPr76ELd7mqYO-riaaiOo1E1rvr4E:aG% ED02rr4Y.Pxirh:6B.ry_GrqATbLyG#1EWBBw6#8B7rErXB_DAxETNErEE2AZrWg-PxRyar1EPUr7rETDAE%rE7Oi#EBaykb7HswzSUanWdnvrhEB2q5qSiEPPniWsrriXcsBL4jxrBrOd1##wP-ua2rrPvDfrqrr aE-Dy1PrrOrrraPsPzxrhI4rrzla ,#h [EEJ3rDrE2qYncrTETZinKOrD%Pr2hBEE0ain1rX2AB-KrncpAr7Pw2TqduFn#gA2QPrrGar6rr_5hWAKjBhw%rEr2.EsWaArcBPE9mzAE@r", 45),
            new KagiConfig("GAEA","jjWt#kx3j jtSz#YLnjjNWUac8dx1.VHvXjjhjIjS86tjMaADOJ_lHj,ASVUj%acjH2h5 AUgjkPrHUrE2Hj,H2jtaLq,pjnSSWaS6H8PHQjUubWlPjpljjLgUfyj#5djPH#SUHHL.2WJo7BtsjHrkZ8lt6LrH#J#MJ%4Wj6,vFj.xjl6M,vHrjgjHugb%zdS#ajPH79MleljSdY,SxbvkjHh6SKg2jHjjtjpj6MulEUj:#gb2HtkFbj_6IgLjHHU:_rndkW,U6Cug,gdU.Sp,,7G.,kSZdrjjta@IUbjr,IhjjS9ujxjCjdTHf4rlSSHzjh6jqH2SHbBlh#jogEHHj#SfW,lE88^hjVpj,9ht4I#jaIRjjaxkVj[6mtj6Ip2n9htUV jHLpHs:jTjRSi,LjjVtj Hj#vtgHjpUj#zm8jq5#YHxjjJd9HHHWrUjV7lVW6:Ujtj#2d9axbI4jbtPfjjp,_PP2Sz]ajtVjh.ZW.sHF", 75),
            new KagiConfig("GAFA","zMOtMzzDDDoLzLpct6%a%Ezzb#zrDEzTQOPEGUvOEMkzDzld%ZzDzLxmHzFYd9zFdKDzHEzcXUhD2FoKdF6DlEdF6vlrXz00zTxD zclXg%Zz%6z^GQZvDF#lzv:zSzLzzz6EUVZ_jpwazazMzo[gwPFGvMzDGZHTFlXzJcTm_2cPzzEOwX0EbhUPX#%zEuzdo5@z#ZvoOczXDPLzkozMxh_lbDzSEZZSorZzIZDzzFXEr9szDMBQGDg:W]vOc5blzx8PmPjnEclEtggPy7DrHsFQzza#RoxJXDLcDQzzbDzzDDWWzz-lcev4kzJx_zfkloz_dlZGHEl%Fkz:Yz_C0EzbLdzjr9cEw2vbv8dzZHZ_grC#ds6b2pDJRl,_LDdz5Dvvv3tZ.ziHi:UEBHLH6_zGUOPvvrKzPztD%zFZHDizMD16FFBYDE2zzz#OUKlXD%zIDzwZoFxzDUz6vGzDoPDPW_gzF-PzrzFcr9tahs4E_Dg", 58),
            new KagiConfig("GAGA","O-:m1Lvvc#9vPpjofoRv^%#MXt4w:ove-f4okSZ@9K%v.vnrQMKFk111QFvvQ0v.ZnJ16v1%..Q4vAvv2_gQ8Qc1orvo1vCf%bjv#LvvNL5_xtbn1cKmjuk vN#_vkdvw.1DAAvXs1rv:Rw4c:miRic:1Bjvo:vkm1mx%iv9:M#]1vz1.#9v68e#nCLgvvvik1qvn,%[mvQbckc1Pcn-WCvnt-_v##v.s1kTizvJF9p6vsk4e-4MFPYvSX1--ms6nvnC6mn#:KxM6vp9urCm#3mnCkfxo9vfo#sX_n.1P1fevAsvF-kk1D%Mvv.2x1J#wcaAkEM1nb8v1Z#cmDKRnvj11Kvkv6t#v2A.:#vKvv4.28w:jAF%cm9mvl11mmvCzv_ve71vSu_:%i#6vvqviQ11bvFv9B1CoHF#-e3sK%1Gv%ofMvv_o4#jQo-Ahu#F5.fvv5vvov.AFvNore1Xy9%1nAvkyO06vkevmq9vqovTimvC", 20),
            new KagiConfig("GBCA","Ct33242D2z2Oh2uc3wHJHE9r2mx2IoPw0jzS03f-K2Hwz7 vX,a0ko1XHM2W1pau02wMcno2D2X,Iz.2KSYeDea2]h^juY430ND2ma2ne.3WDyyM0z2212l%S2IIxhtmmyh9WK82z4jh.O4X2A32o22aMW4mg22A1IiD32Y532pxW2Z97opxy58YSXY42-MH3:SA2Dvol2D33sKo2uQ5NI20zM23.2994311m3_A.joZD33tDKwbIe1OzX1AGDIueZW22P232KZuSZr2v232We32BZ242o7,Mzz1aDa.Kup3mxJwoYGzoWn23H4.FG3H86j22Sb73zXc3:o3CSK222j%II1H372_w2D277IMxHw2JSI32X32SwXJ#127KaNM23HHCYoGxZ%1aVM2g322o.O02T2YL41zIE3lwH72G23HD2o9no2bUxIGGzX3aou2LZ2Z22w2I32DSlwze2HMHpVD[GaHZvGZ38V2IDyorNJ@2Z,2", 46),
            new KagiConfig("GBDA","3Peb7imav70j07Xk71B6fcMQX77S5OUL7r77RQ77HV7JgkQ3GP8TV7_IQbVJ7G7rtH33LUT70Q11vy37mbUTV,10GFPmBOeRj7C2S6GG3vCP7#c8P vN9r4HN77F72Gc,YTKm2nc7HbTPsi 7kVriVTr7f,]ojwLHqN7n2j,N37NPvw7DWV0e37QlUP3 7o72nMPblR%713U7SNJo2eD7kXY37,n2B37S0A7152.07QV02RQRRU76f7F7N77J,ErROVP73NrRJIL13Q2DJ^,HMJP7_:U777R2b717Pi6DrCe74633SnT13I2e07QvOvu-,r7N717,#17f,1:#36j,S7GO72Y3VCRd77o#.[nnD7723,v7U37eM7W.vb2R.3I-3V7QS1Ybs.7VKRQmGbrLrw1737J03Q3637R3,7Tewf7mH271q7vm5hL73RH43PJm2P77Yb#f3Nf3Pfjo3mW7bTn7@3f3fz3P26RmQo7Kj6f1QQQ", 15),
            new KagiConfig("GBGA","DHRxHyX H7fHFHR7Q,_7xeXBHiyipf6PDSo9ORe# oTu,H0Vkpm8TDwWwpH%7tHX%HJy.-0H9RHVu-VVXq7PHXeX7eD-54U7%avsYHJHoePH6Hppy8JJH10JHH7Uywm7hm4ip6R77SH7rRypHoH%H0_sD2N7fHV6FyVHy-Oo36HHHJ.mDV%6mHHNey#DqH6qHdhHHHDV89HMHf7s76HJT4UGwV0c9wwpXy[77HXx-RJo7qk2m.S.7PHH.PPNmwAygp0ABHeHdRR.7Ha6V_gwQpT369.suqienq0b9yydu%aK7S79HHHR-hPiiHSJ:6Hf700wfofH7AyFH6P9IPXAO7HVHHH4UXN]idRH6UukHVmsPx6Ht 7H-piHcRmHppr77H7g7R64HH77fDDHp-7U6Vyyd7QHqggozIJHFqIDyJQH4Vk-prE%HtRH1mH4HR7P4C50B0H%hHj5Mp@SHR7mkeIk6HytA^k.HhV9UeHU.JJdm-SH", 73),
            new KagiConfig("GCDA","jV:RHtuWr_6ZVBZC%caj%8pppppScxrZ.%Kl6a666, l6pzPIk66LigdGv6pZy%j:a6j6%6-W69%NyKvl%t6%#XB%,CvR#KNCx60up,xVtzXGRMxB9CiyXyX0cgCcTraKAu6pxpl06vp60%0zN626#6auRl_v6N6xpmNRe#9yCvpv#6Uh6WBTiZLpBox1R#KXoGWD56zl6 %66o#RU6[@6#X-X#l66,uRl_P66Ij6_6o9c0V5vxopVCKmjZiXr6:mo56_#6K0aT-fc6KVx6zyF#UlXz0VN1BvpKx-Syp# _YpjmKUy6q4g66Sv66%W%VE0S_p#WQ64Hlup%xp l6N%jvqZg#xpCtvpuuCppcXpR66WvO68vu6R6Ss66Oy%6poBW:Hx6T6_6px6NKX6V00x6K6#6RpH6YN9a0T8]6lDWx6z36A9VDpKR0u6x#P#gL6ajnnfz67jp6vxn:WpIKoNp646KW^cZiU6TV96p6oIQpvp66", 17),
            new KagiConfig("GCEA","Hv7rbNoQTYjOHIzDxXUvzC TccKogdDCZHHfHpkRVppHHbH69OHDRIzpHHVV3obCZHHZ jZm6tIUPZ7H]QW- tQHQHf HYQH yH7boHs8 WZdaD7V@H:HAYz,jHj,A5a-V.9LjdQH LVzYTHOaYHA  QZQjZczn#V7Hp5CGftIHj.Q8ZH0UDpHwZHH-ozQ96NTHHZ9QQHQQwd,cH72zQU mIHZz7D6H97QQzVzoYHIUHQuosoOZ9SOo 2S%u9vWQH oV2DH7VIHMz6D.HY.tH5hWHyH7F6Dp2ZZ[KH1W9yjCWhHE0NQHjIHPzW:Y qzKfSfiLfxHQqcODy_^68HA9OHj7DaYcQtyQH7jOkQPHCC6. pjUtyDb.fQU7PYTpOQd9HvtjHYHvYzQQGHQH9b BGdHQTtIQC3ytQQPwfHHzjIHicjDHU7oJjmHHsUHHM.pjddG-yHRIi7QK T3yQZaUHHHMHZLHMIH3jQcmHHy6AyTHNK", 18),
            new KagiConfig("GCFA","oKITpA%Ky4iGy4iSPMi:xi7tt.db4lNi7fH_yKJ1y4iJNB44xUMeiy#1PqieO.ydzB9T-jiObnCiU:p#%Tiji:iKJES#ymJ9b:JCK7CXT754NN7TsJKyPd_B-UijGSi4Uiy4#yvAp-zzSi@biE#iUo41YRUixi4Uxoi^IiiZKPEiIgoB#Oi2J_-SC7okmPTiiiPbiPEucOKibKpXiy4JjtKVi40iT2s n4U#4iyi4Hxg-Pioij4g1-Q8tdxIJX:#-m#TTjji4io4Hiijo 1ct_iJw GbSi9y41tyHiV%iySioC7zKTOoH%NimiJ,Kviti9iP4JCPiv-i:jqwyK14BsVOi1S4t-iJJOiiyhTtB4qZK-iii4iiPhsi4IUmijj4Cvq44h[iH4iJjEUmNmIBx4EiOImi4t7qeW#:JKiU4UCBgPEztbi5iKQG#mBBmi#xUtU5Y7ii3xKt4OtFripeMjUVGhin4A]iI4iBQVmyNaYNtti3", 92),
            new KagiConfig("GCGA","nJJlW2k QuJxGW%8D 5cOq%e WTn_WR00ckk#WWW0WR_%#XF_nWrDp::nn6WlxCWx96Wv_#W78W7itvNkWpYp1k@Gn 8[b.N93TW7,U6PyWW7WWZ:BW#W.Jl 2WfEWD5R##d#JakWkDTyBWWR#WpWh WJFOA7ll.O#WkW7KW:kMrxm%k7kWj6kiWLkX:W^%xe7a9W_G0 # WWiWYrWXt JWkQnFJy2x6W.n:.TJpPWWXX4W0E80ar.YkLYX#kmd9XJp W-%iCnyWy]%kaW9:SgVkk30rnp0_yk#: X0LGW8l0RaW.Wk:kk-LOWsWlJ6L79WknS0#E-W:WWki8k#_9Wa7yvi#UtX6ZW.L7mu:lW.k7rWkOk1kkWJx57LFXWyGXnF:ByWnrlntWqWFWDWkQ%_y#YF6LJUJn97l3cYB-csWibkXyb8:#W7WpWiR7XoYZv19Wm.kWnJv9Y.arWR90%Xke8TW#2QpR9kEWaCXW_nWpLJI", 87),
            new KagiConfig("GDGA","R#p#DT_Kxl_5mbuuh#nTDk3DmK,YbJPTqPT -TwmK#uT#TPpmpp_^.qT3piT7PTkmT5DMpT5TGq_ukbK3TTM:bTYMKTTfCTTApIp4qGTTOsFA#_BoORRZf8RpzN#TCps R:sJMpT:TqKaAurGGta]gT9ZKTpT-kc:mTi [q#xTpD_TppTAgsbCyKTTTHOTMa-#Bma_T#YpTTTpgpYp:Pl#maT,N98Rd:XpMtPeDpz3nTAjT,TPkTpJTm3pF,K#TO#F0YKaTppm:MTt_9TOMTGi@_4TqFghRpqoLq##PqFxq9#T39TBkEg3gmBYWpTpMg7ph,_TT_qTsm_98#aTBq ,TTq3P-DyYYbYkRqggOhg3.gTTbmTESTM4Az:8TmqBnphxgcTn_r_O7s3COIgsVhKATTOYk1fmgcpaT93xABTTTZ3TbVhZb.7AiaUOgcTGp3.Z2DTk,TVbzYT8ps6OBTpTAU,aN_B9BOgm7GE1puhpB#ghu", 26),
            new KagiConfig("GEGA","6M.zImISLEyIo_EiH9JDZwIWIEtIXhI6MJ.Mwp97y,lnELwWT33#InH2uDfnCEAEwMIXE,bDiMISLIIwT,qMIIS26Wl2EI,:6,5IW_7EsBCr7MIEzOUEVS6MIrl7.iH7RJII]fVIkWmV%EZJICtfIEBJsiI6IVjWI9IEIz8I6Ej9InUJtrI37x0WV4rqEMCIpITu.Sg7iIIIMEoVtETIJX7vn:SUn7x6.6ruV.yIErE65IbsIRU.pIE3IIS,CWflnInIE9qCW-LSv2.Iw.,eyIPrpsIJ6@IEEUyBIMRLMRwxW_TnyI8It[IJdWiJIw7lWtU3JI6IwIXLEIOW7IIIuIiEJE2R2WEIHHtrH6J9lnWyASwksj8Hj,i7EI5H r376IIle2IQ.8KJHLywJI3xno671CyU:IkI2yV^hIqCPpWE2MnOER0XW933I8EtniILIO8E68kRiICFNzMDS2QhES79EbIRIrISMMIJGLM3E3PMzI8i", 9),
            new KagiConfig("GFGA","thAAv1,RvB1dVU1Am48G4AUCjM% 84uDNjwfNDC,Y,2eVAAggoO:%Auh:8REBAOG[wAtA4P4Bp2BAJQdLZRz87Ag4K4fHQffAuSx 1RXRfARv8AN1A%% qUARA41R0vAhDXXRAAfui0A8CVAUGRA0aW_vRVIAAQ8G9ALRpRBA4QAAAuwAhP8Rh27puA_KmbN%ARG2GmUXh,:KKXGRw9]8dqbAA5:5mmAwRLlAA_h6gR#hGhNARAtv4h84pJfwm0,2 0AwA:x7AAxRmqZUu.SGQxw22RSAXANh6p4gA2 JmGsA%APZ0RR2AAF9R90AA8wA4OR1ALA.RA2XQ4pA,mr.ONXAGAG1fvQ1X:1R,z.pR2w0h2AGAG7RKAXfGlp01AeA8gRR2AvAUbmAR4GTb_hY2AgAfAfW#8uA.^Nq2@v:A0Gfmw2n1lLd OWRg1P2- A,bAQB:8.A%gR.G8k1bWBAb-%gB%MASzP4b AR1BJB #_g5R8", 589),
            new KagiConfig("GAHA",":[wsO%BO-434 wF.12tOJat0 A%4PDKO4xra#BC4m4xzCO4mfV 44Af59W44Qm^4,VOm6#%% .A4Nau.Ot43CVhh0XK,qV4%2nC,C%4F%m4% A74w445q4%Yr4ZgDCBj4A4B44%%qmF2O4BR7 2r4%Yk%s_R4C22nVV4lK1Q.j4pqr3WnB4B4K3%fK4lb9RtA6rVBK44y#bhNq%44Alw::yJZQ4N %B4OB CAo%#B44w2rt4OUtQj4nmf4yC%AjX4Qh%mI4%-4siv%mA-42fyJ9OqRF%f4I44#2b2Vw2B5j#%Wrr4VwgOA_e4Wa4h4tnmQt4OR4BA6yhKB%#M.Qy4AAWR.1%jNW@c%wFx4ybds44h24qOK04q7ByJapyAr#4qv%a24S4V4RZ,q4j%G6nR.UQVh%AEy46a4 4K%Fw%4B%j0nV4v K#qK44Cp4hK6XpAHOP -%dV%A%nV-NW#Z4K#KA4.V1O,tFpA%q]rVKOy4FfUv", 756),
    };
    /** Map of config name -> decoded config */
    private final Map<String, String> configMap = buildMap(configs);

    /**
     * Holds one scrambled entry and recovers its text on demand; nothing is cached here, so each
     * decode call runs the descrambler again.
     */
    private static class KagiConfig {
        /**
         * Used as the map key, so it is also the text a caller passes to lookup.
         */
        final String name;
        final String encoded;
        /**
         * Passed unchanged to Scrambler.descramble together with encoded; an entry only decodes
         * correctly with the key it was stored with.
         */
        final int key;

        KagiConfig(String name, String encoded, int key) {
            this.name = name;
            this.encoded = encoded;
            this.key = key;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns whatever Scrambler.descramble yields for this entry's literal and key.
         */
        public String decode() {
            return Scrambler.descramble(encoded, key);
        }

        /**
         * Shows only the name, so printing an entry does not expose the scrambled text or its key.
         */
        @Override
        public String toString() {
            return "Config " + name;
        }
    }

    /**
     * Decodes every entry eagerly into a fresh HashMap; if two entries shared a name, the later
     * one in the array would replace the earlier, though the names in the table are all distinct.
     */
    private Map<String, String> buildMap(KagiConfig[] configs) {
        Map<String, String> map = new HashMap<String, String>();
        for(KagiConfig config : configs) {
            // A failure inside decode propagates out of the instance construction and so out of
            // class initialization.
            map.put(config.getName(), config.decode());
        }
        return map;
    }

    /** Decodes the default config and inserts the given key followed by "-" after its format prefix. */
    private String appendAfterPrefix(String suffix) {
        // Collects the three pieces: the text up to and including the marker, the caller's suffix
        // with a dash, and the rest of the text.
        StringBuilder result = new StringBuilder();
        // Decoded anew on every call because the default text is not stored in configMap; each
        // lookup miss pays for a full descramble.
        String s = new KagiConfig("default", "6zMHwMQFd6JAM3M Fym9nAnS3dQGdhaM.-MjMYx QQQMQKMjvQW%MO8ab:m h-Q-N4vhAaTo1OaShMbMMA5ajhaMq,ncXS1JdvOSM9ChQM9iMMAjQRJTMNJM1 9CGtQMUPNr9MNrGFZQ%YMR:dQC:M9yhM1 NNMh yVFzJqJSMMQTD,FIOaY4KYtMMJknM-MJMM^NYh#WMKFMFhWqkzQdhT1jf0jCPKCQMjM8:KKT,nTMQjUn,QKAu Qhpn9M76RuWNN,wMKBzhxyNbWjr,WQM6AMMM95BWhNZvCjWWXTQ27TeWAWMMY@Qh]HK33TgMakmMMMZ-CT4TMm3W-MCMjtQjaTTMdYM%RFMN-TMChQ- QM%QMMvMxMHMJv9nqwYMrMWQaMGKMmKbI:OM%haCMMQWxiMM[tXMrM9:A3TY6SSFP0KW5 Pbv3YyQZQeNin,abQCQbNdK,KAQQWlMQNw:nQJN8e1bM,ZMMK1jM9KE:1A", 56718).decode();
        String prefix = "REGFRMT:";
        // Finds the first occurrence only, so a later repeat of the marker is left untouched.
        int i = s.indexOf(prefix);
        // Moves the index past the eight-character marker, so the suffix lands after the colon;
        // for example a marker starting at index 4 gives i = 12.
        i+=prefix.length();
        // With i = 12 and suffix "XYZ", the result is the first 12 characters, then "XYZ-", then
        // everything from index 12 onward. An empty suffix inserts just "-". A null suffix inserts
        // "null-", since StringBuilder appends null as that word.
        result.append(s.substring(0, i)).append(suffix).append("-").append(s.substring(i));
        return result.toString();
    }

    /**
     * The key is an exact, case-sensitive name match; anything that is not a table name falls
     * through to the default text instead of failing.
     */
    public static String lookup(String key) {
        // containsKey is checked first because the map holds only decoded text, so get alone could
        // not tell a miss from a stored null. A null key is never present, since every stored name
        // is a literal.
        if(INSTANCE.configMap.containsKey(key)) {
            return INSTANCE.configMap.get(key);
        }
        // Misses never add to configMap, so the same unknown key is rebuilt from the default text
        // on every call.
        return INSTANCE.appendAfterPrefix(key);
    }

}
