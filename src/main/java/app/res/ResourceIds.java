/*
 * Holds resource ids as public static int fields in two blocks: literal numbers in res0 to res674,
 * then named fields copied from R.string, plus one from R.layout. There are no methods, so all the
 * work happens in the static initializers. The JVM runs them once, top to bottom, the first time
 * other code reads or writes any field of the class. After that the fields are ordinary mutable
 * statics: a reader gets whatever the last assignment left, and the initializer value is only the
 * starting point.
 */
package app.res;

/**
 * Final, so it cannot be subclassed. It declares no constructor, so Java supplies a public
 * no-argument one, and instances can still be created. Every field is static, though, so an
 * instance carries no state of its own, and all access goes through the class name.
 */
public final class ResourceIds {

    /**
     * None of these fields is final, so javac treats none of them as a compile-time constant and
     * does not inline the literal into callers. Each read loads the field at run time, which is
     * why an assignment anywhere changes what every later reader sees. For the same reason, these
     * fields cannot serve as switch case labels or annotation values, which require constant
     * expressions.
     */
    public static int res0 = 2131951703;

    /**
     * Every literal in this block fits in a signed int without an L suffix. The largest,
     * 2131953151 in res324, sits 15,530,496 below Integer.MAX_VALUE (2147483647), so no value
     * wraps to a negative number. Any arithmetic on these ids, such as adding an offset, has that
     * much headroom before it overflows.
     */
    public static int res1 = 2131951816;

    /**
     * The number in each name is only part of the identifier. The class offers no array, map or
     * lookup method, so code cannot get from the integer 2 to res2 through anything declared here.
     * Each use has to name its field directly, and renaming a field means changing every reference
     * to it.
     */
    public static int res2 = 2131951885;

    /**
     * Values set by these initializers are visible to every thread once class initialization
     * completes, because the JVM synchronizes that step. A later plain assignment to this or any
     * other field here carries no such guarantee, since none is volatile. Another thread may go on
     * reading the old value unless the writer and the reader synchronize on something in common.
     */
    public static int res3 = 2131951956;

    public static int res4 = 2131952108;

    public static int res5 = 2131952287;

    public static int res6 = 2131952652;

    public static int res7 = 2131952706;

    public static int res8 = 2131952759;

    public static int res9 = 2131952847;

    public static int res10 = 2131952972;

    public static int res11 = 2131953033;

    /**
     * res0 through res12 form one run whose values rise at every step, from 2131951703 to
     * 2131953088, a spread of 1385. The gaps inside the run range from 53 (res7 to res8) to 365
     * (res5 to res6), so no fixed stride links neighboring fields.
     */
    public static int res12 = 2131953088;

    /**
     * A new run starts here. res13 holds 2131951704, one more than res0, and res14 through res17
     * likewise sit one above res1 through res4 (2131951817 against 2131951816, and so on). As a
     * result the block is not sorted as a whole: res13 is far smaller than res12 just before it.
     * Any code that expects ascending order across all fields would get the wrong answer.
     */
    public static int res13 = 2131951704;

    public static int res14 = 2131951817;

    public static int res15 = 2131951886;

    public static int res16 = 2131951957;

    public static int res17 = 2131952109;

    public static int res18 = 2131952288;

    public static int res19 = 2131952653;

    public static int res20 = 2131952707;

    public static int res21 = 2131952760;

    public static int res22 = 2131952848;

    public static int res23 = 2131952973;

    public static int res24 = 2131953034;

    public static int res25 = 2131953089;

    public static int res26 = 2131951705;

    public static int res27 = 2131951818;

    public static int res28 = 2131951887;

    public static int res29 = 2131951958;

    /**
     * Fields thirteen places apart do not always differ by one. res4, res17, res30, res43 and
     * res56 hold 2131952108, 2131952109, 2131952111, 2131952114 and 2131952116, steps of 1, 2, 3
     * and 2. So a value cannot be worked out from the field thirteen places before it; it has to
     * be read from its own literal.
     */
    public static int res30 = 2131952111;

    public static int res31 = 2131952289;

    /**
     * Within the run res26 to res38, the step from res31 (2131952289) to res32 (2131952654) is
     * 365, while res32 to res33 (2131952708) is only 54. Gaps like this are the same in size as
     * those in the first run, but they are written independently: changing one literal moves no
     * other value.
     */
    public static int res32 = 2131952654;

    public static int res33 = 2131952708;

    public static int res34 = 2131952761;

    public static int res35 = 2131952851;

    public static int res36 = 2131952974;

    public static int res37 = 2131953035;

    public static int res38 = 2131953090;

    public static int res39 = 2131951706;

    public static int res40 = 2131951819;

    public static int res41 = 2131951888;

    public static int res42 = 2131951959;

    public static int res43 = 2131952114;

    public static int res44 = 2131952290;

    public static int res45 = 2131952655;

    public static int res46 = 2131952709;

    public static int res47 = 2131952762;

    public static int res48 = 2131952852;

    public static int res49 = 2131952975;

    public static int res50 = 2131953036;

    public static int res51 = 2131953091;

    public static int res52 = 2131951707;

    public static int res53 = 2131951820;

    public static int res54 = 2131951889;

    public static int res55 = 2131951960;

    public static int res56 = 2131952116;

    public static int res57 = 2131952291;

    public static int res58 = 2131952656;

    public static int res59 = 2131952710;

    public static int res60 = 2131952763;

    public static int res61 = 2131952854;

    public static int res62 = 2131952976;

    public static int res63 = 2131953037;

    public static int res64 = 2131953098;

    public static int res65 = 2131951708;

    public static int res66 = 2131951821;

    public static int res67 = 2131951890;

    public static int res68 = 2131951961;

    public static int res69 = 2131952118;

    public static int res70 = 2131952292;

    public static int res71 = 2131952657;

    public static int res72 = 2131952711;

    public static int res73 = 2131952764;

    public static int res74 = 2131952855;

    public static int res75 = 2131952977;

    public static int res76 = 2131953038;

    public static int res77 = 2131953099;

    public static int res78 = 2131951709;

    public static int res79 = 2131951822;

    public static int res80 = 2131951892;

    public static int res81 = 2131951962;

    public static int res82 = 2131952119;

    public static int res83 = 2131952293;

    public static int res84 = 2131952658;

    public static int res85 = 2131952712;

    public static int res86 = 2131952765;

    public static int res87 = 2131952856;

    public static int res88 = 2131952979;

    public static int res89 = 2131953039;

    public static int res90 = 2131953101;

    /**
     * The first field of each run climbs slowly but unevenly. res78 holds 2131951709, res91 holds
     * 2131951712 (a step of 3), and res104 holds 2131951725 (a step of 13). Before this point the
     * step had been one at every run, from res0 through res78.
     */
    public static int res91 = 2131951712;

    public static int res92 = 2131951823;

    public static int res93 = 2131951893;

    public static int res94 = 2131951963;

    public static int res95 = 2131952120;

    /**
     * The column through res5, res18, res31, res44, res57, res70 and res83 counts up by one, from
     * 2131952287 to 2131952293. It then jumps by 72 to 2131952365 here in res96. The size of a gap
     * between column entries therefore gives no check on whether a literal is right; only the
     * literal itself does.
     */
    public static int res96 = 2131952365;

    public static int res97 = 2131952659;

    public static int res98 = 2131952713;

    public static int res99 = 2131952766;

    public static int res100 = 2131952857;

    public static int res101 = 2131952980;

    public static int res102 = 2131953040;

    public static int res103 = 2131953102;

    public static int res104 = 2131951725;

    public static int res105 = 2131951824;

    public static int res106 = 2131951897;

    /**
     * The column through res3, res16 and on to res94 rises by one each time, from 2131951956 to
     * 2131951963. res107 then holds 2131952029, 66 higher. This is another point where the
     * thirteen-place pairing holds in position but not in step size.
     */
    public static int res107 = 2131952029;

    public static int res108 = 2131952123;

    public static int res109 = 2131952366;

    public static int res110 = 2131952660;

    public static int res111 = 2131952714;

    public static int res112 = 2131952767;

    public static int res113 = 2131952858;

    public static int res114 = 2131952981;

    public static int res115 = 2131953041;

    public static int res116 = 2131953103;

    public static int res117 = 2131951726;

    public static int res118 = 2131951825;

    public static int res119 = 2131951898;

    public static int res120 = 2131952030;

    public static int res121 = 2131952124;

    public static int res122 = 2131952367;

    public static int res123 = 2131952661;

    public static int res124 = 2131952715;

    public static int res125 = 2131952768;

    public static int res126 = 2131952859;

    public static int res127 = 2131952982;

    public static int res128 = 2131953042;

    public static int res129 = 2131953106;

    public static int res130 = 2131951728;

    public static int res131 = 2131951827;

    public static int res132 = 2131951899;

    public static int res133 = 2131952031;

    public static int res134 = 2131952125;

    public static int res135 = 2131952369;

    public static int res136 = 2131952662;

    public static int res137 = 2131952716;

    public static int res138 = 2131952769;

    public static int res139 = 2131952860;

    public static int res140 = 2131952983;

    public static int res141 = 2131953043;

    public static int res142 = 2131953107;

    public static int res143 = 2131951729;

    public static int res144 = 2131951829;

    public static int res145 = 2131951900;

    public static int res146 = 2131952032;

    public static int res147 = 2131952126;

    public static int res148 = 2131952370;

    public static int res149 = 2131952663;

    public static int res150 = 2131952717;

    public static int res151 = 2131952770;

    public static int res152 = 2131952864;

    public static int res153 = 2131952984;

    public static int res154 = 2131953044;

    public static int res155 = 2131953108;

    public static int res156 = 2131951730;

    public static int res157 = 2131951830;

    public static int res158 = 2131951901;

    public static int res159 = 2131952033;

    public static int res160 = 2131952127;

    public static int res161 = 2131952371;

    public static int res162 = 2131952664;

    public static int res163 = 2131952718;

    public static int res164 = 2131952771;

    public static int res165 = 2131952873;

    public static int res166 = 2131952985;

    public static int res167 = 2131953045;

    public static int res168 = 2131953109;

    public static int res169 = 2131951731;

    public static int res170 = 2131951831;

    public static int res171 = 2131951902;

    public static int res172 = 2131952035;

    public static int res173 = 2131952128;

    public static int res174 = 2131952372;

    public static int res175 = 2131952665;

    public static int res176 = 2131952719;

    public static int res177 = 2131952772;

    public static int res178 = 2131952874;

    public static int res179 = 2131952986;

    public static int res180 = 2131953046;

    public static int res181 = 2131953110;

    public static int res182 = 2131951732;

    public static int res183 = 2131951832;

    public static int res184 = 2131951904;

    public static int res185 = 2131952036;

    public static int res186 = 2131952129;

    public static int res187 = 2131952373;

    public static int res188 = 2131952666;

    public static int res189 = 2131952720;

    public static int res190 = 2131952773;

    public static int res191 = 2131952875;

    public static int res192 = 2131952987;

    public static int res193 = 2131953047;

    public static int res194 = 2131953111;

    public static int res195 = 2131951733;

    public static int res196 = 2131951833;

    public static int res197 = 2131951905;

    public static int res198 = 2131952037;

    public static int res199 = 2131952130;

    public static int res200 = 2131952376;

    public static int res201 = 2131952667;

    public static int res202 = 2131952721;

    public static int res203 = 2131952774;

    public static int res204 = 2131952876;

    public static int res205 = 2131952988;

    public static int res206 = 2131953048;

    public static int res207 = 2131953112;

    public static int res208 = 2131951734;

    public static int res209 = 2131951835;

    public static int res210 = 2131951906;

    public static int res211 = 2131952038;

    public static int res212 = 2131952131;

    public static int res213 = 2131952377;

    public static int res214 = 2131952668;

    public static int res215 = 2131952722;

    public static int res216 = 2131952775;

    public static int res217 = 2131952881;

    public static int res218 = 2131952989;

    public static int res219 = 2131953049;

    public static int res220 = 2131953113;

    public static int res221 = 2131951735;

    public static int res222 = 2131951837;

    public static int res223 = 2131951907;

    public static int res224 = 2131952039;

    public static int res225 = 2131952136;

    public static int res226 = 2131952378;

    public static int res227 = 2131952669;

    public static int res228 = 2131952723;

    public static int res229 = 2131952776;

    public static int res230 = 2131952886;

    public static int res231 = 2131952994;

    public static int res232 = 2131953050;

    public static int res233 = 2131953114;

    public static int res234 = 2131951736;

    public static int res235 = 2131951838;

    public static int res236 = 2131951908;

    public static int res237 = 2131952042;

    public static int res238 = 2131952137;

    public static int res239 = 2131952383;

    public static int res240 = 2131952670;

    public static int res241 = 2131952724;

    public static int res242 = 2131952777;

    public static int res243 = 2131952887;

    public static int res244 = 2131952995;

    public static int res245 = 2131953051;

    public static int res246 = 2131953115;

    public static int res247 = 2131951737;

    public static int res248 = 2131951839;

    public static int res249 = 2131951909;

    public static int res250 = 2131952043;

    public static int res251 = 2131952138;

    public static int res252 = 2131952384;

    public static int res253 = 2131952671;

    public static int res254 = 2131952725;

    public static int res255 = 2131952778;

    public static int res256 = 2131952888;

    public static int res257 = 2131952996;

    public static int res258 = 2131953052;

    public static int res259 = 2131953116;

    public static int res260 = 2131951738;

    public static int res261 = 2131951840;

    public static int res262 = 2131951910;

    public static int res263 = 2131952045;

    public static int res264 = 2131952139;

    public static int res265 = 2131952385;

    public static int res266 = 2131952672;

    public static int res267 = 2131952726;

    public static int res268 = 2131952779;

    public static int res269 = 2131952889;

    public static int res270 = 2131952997;

    public static int res271 = 2131953053;

    public static int res272 = 2131953117;

    public static int res273 = 2131951739;

    public static int res274 = 2131951841;

    public static int res275 = 2131951911;

    public static int res276 = 2131952048;

    public static int res277 = 2131952140;

    public static int res278 = 2131952386;

    public static int res279 = 2131952673;

    public static int res280 = 2131952728;

    public static int res281 = 2131952780;

    public static int res282 = 2131952902;

    public static int res283 = 2131952998;

    public static int res284 = 2131953054;

    public static int res285 = 2131953118;

    public static int res286 = 2131951740;

    public static int res287 = 2131951849;

    public static int res288 = 2131951912;

    public static int res289 = 2131952049;

    public static int res290 = 2131952141;

    public static int res291 = 2131952391;

    public static int res292 = 2131952674;

    public static int res293 = 2131952729;

    public static int res294 = 2131952781;

    public static int res295 = 2131952903;

    public static int res296 = 2131953000;

    public static int res297 = 2131953055;

    public static int res298 = 2131953119;

    public static int res299 = 2131951741;

    public static int res300 = 2131951850;

    public static int res301 = 2131951913;

    public static int res302 = 2131952050;

    public static int res303 = 2131952142;

    public static int res304 = 2131952394;

    public static int res305 = 2131952675;

    public static int res306 = 2131952730;

    public static int res307 = 2131952782;

    public static int res308 = 2131952904;

    public static int res309 = 2131953001;

    public static int res310 = 2131953056;

    public static int res311 = 2131953120;

    public static int res312 = 2131951742;

    public static int res313 = 2131951851;

    public static int res314 = 2131951914;

    public static int res315 = 2131952051;

    public static int res316 = 2131952143;

    public static int res317 = 2131952395;

    public static int res318 = 2131952676;

    public static int res319 = 2131952731;

    public static int res320 = 2131952783;

    public static int res321 = 2131952905;

    public static int res322 = 2131953002;

    public static int res323 = 2131953057;

    /**
     * res324 holds the largest value in the numbered block, 2131953151. That is 31 above res311's
     * 2131953120, the biggest step in the last-position column, which runs from res12 through this
     * field. Earlier steps in that column were between 1 and 7, for example 2131953091 at res51 to
     * 2131953098 at res64.
     */
    public static int res324 = 2131953151;

    /**
     * res325 starts a run of only twelve fields, res325 through res336, rising from 2131951743 to
     * 2131953058. The thirteen-place pairing still holds for this field: res338, thirteen places
     * on, is 2131951744, one above. But res337 is not part of this run; it opens a new first
     * position instead.
     */
    public static int res325 = 2131951743;

    public static int res326 = 2131951852;

    public static int res327 = 2131951915;

    public static int res328 = 2131952055;

    public static int res329 = 2131952149;

    public static int res330 = 2131952397;

    public static int res331 = 2131952677;

    public static int res332 = 2131952732;

    public static int res333 = 2131952784;

    public static int res334 = 2131952906;

    public static int res335 = 2131953003;

    public static int res336 = 2131953058;

    /**
     * res337 holds 2131951661, the smallest value in the numbered block. Fields thirteen apart
     * from here (res350, res363, res376 and so on) count up by one through 2131951670 at res454.
     * They then skip to 2131951672 at res467. Runs from here on start at res337 plus a multiple of
     * thirteen, ending with the run that starts at res662.
     */
    public static int res337 = 2131951661;

    public static int res338 = 2131951744;

    public static int res339 = 2131951854;

    public static int res340 = 2131951916;

    public static int res341 = 2131952056;

    public static int res342 = 2131952151;

    public static int res343 = 2131952398;

    public static int res344 = 2131952678;

    public static int res345 = 2131952733;

    public static int res346 = 2131952785;

    public static int res347 = 2131952907;

    public static int res348 = 2131953004;

    public static int res349 = 2131953059;

    public static int res350 = 2131951662;

    public static int res351 = 2131951745;

    public static int res352 = 2131951857;

    public static int res353 = 2131951917;

    public static int res354 = 2131952057;

    public static int res355 = 2131952152;

    public static int res356 = 2131952403;

    public static int res357 = 2131952679;

    public static int res358 = 2131952734;

    public static int res359 = 2131952799;

    public static int res360 = 2131952908;

    public static int res361 = 2131953005;

    public static int res362 = 2131953060;

    public static int res363 = 2131951663;

    public static int res364 = 2131951752;

    public static int res365 = 2131951859;

    public static int res366 = 2131951918;

    public static int res367 = 2131952058;

    public static int res368 = 2131952155;

    public static int res369 = 2131952422;

    public static int res370 = 2131952680;

    public static int res371 = 2131952735;

    public static int res372 = 2131952800;

    public static int res373 = 2131952922;

    public static int res374 = 2131953006;

    public static int res375 = 2131953061;

    public static int res376 = 2131951664;

    public static int res377 = 2131951753;

    public static int res378 = 2131951860;

    public static int res379 = 2131951919;

    public static int res380 = 2131952060;

    public static int res381 = 2131952156;

    public static int res382 = 2131952423;

    public static int res383 = 2131952681;

    public static int res384 = 2131952736;

    public static int res385 = 2131952801;

    public static int res386 = 2131952923;

    public static int res387 = 2131953007;

    public static int res388 = 2131953062;

    public static int res389 = 2131951665;

    public static int res390 = 2131951754;

    public static int res391 = 2131951862;

    public static int res392 = 2131951920;

    public static int res393 = 2131952061;

    public static int res394 = 2131952157;

    public static int res395 = 2131952424;

    public static int res396 = 2131952682;

    public static int res397 = 2131952737;

    public static int res398 = 2131952802;

    public static int res399 = 2131952924;

    public static int res400 = 2131953008;

    public static int res401 = 2131953063;

    public static int res402 = 2131951666;

    public static int res403 = 2131951755;

    public static int res404 = 2131951864;

    public static int res405 = 2131951921;

    public static int res406 = 2131952062;

    public static int res407 = 2131952158;

    public static int res408 = 2131952614;

    public static int res409 = 2131952683;

    public static int res410 = 2131952738;

    public static int res411 = 2131952803;

    public static int res412 = 2131952925;

    public static int res413 = 2131953009;

    public static int res414 = 2131953064;

    public static int res415 = 2131951667;

    public static int res416 = 2131951756;

    public static int res417 = 2131951865;

    public static int res418 = 2131951922;

    public static int res419 = 2131952065;

    public static int res420 = 2131952159;

    public static int res421 = 2131952618;

    public static int res422 = 2131952684;

    public static int res423 = 2131952739;

    public static int res424 = 2131952804;

    public static int res425 = 2131952926;

    public static int res426 = 2131953010;

    public static int res427 = 2131953065;

    public static int res428 = 2131951668;

    public static int res429 = 2131951757;

    public static int res430 = 2131951866;

    public static int res431 = 2131951923;

    public static int res432 = 2131952075;

    public static int res433 = 2131952231;

    public static int res434 = 2131952619;

    public static int res435 = 2131952685;

    public static int res436 = 2131952740;

    public static int res437 = 2131952805;

    public static int res438 = 2131952927;

    public static int res439 = 2131953011;

    public static int res440 = 2131953066;

    public static int res441 = 2131951669;

    public static int res442 = 2131951770;

    public static int res443 = 2131951867;

    public static int res444 = 2131951924;

    public static int res445 = 2131952076;

    public static int res446 = 2131952233;

    public static int res447 = 2131952620;

    public static int res448 = 2131952686;

    public static int res449 = 2131952741;

    public static int res450 = 2131952808;

    public static int res451 = 2131952928;

    public static int res452 = 2131953012;

    public static int res453 = 2131953067;

    public static int res454 = 2131951670;

    public static int res455 = 2131951771;

    public static int res456 = 2131951868;

    public static int res457 = 2131951925;

    public static int res458 = 2131952084;

    public static int res459 = 2131952256;

    public static int res460 = 2131952621;

    public static int res461 = 2131952687;

    public static int res462 = 2131952742;

    public static int res463 = 2131952809;

    public static int res464 = 2131952929;

    public static int res465 = 2131953014;

    public static int res466 = 2131953068;

    public static int res467 = 2131951672;

    public static int res468 = 2131951778;

    public static int res469 = 2131951869;

    public static int res470 = 2131951926;

    public static int res471 = 2131952086;

    public static int res472 = 2131952257;

    public static int res473 = 2131952622;

    public static int res474 = 2131952688;

    public static int res475 = 2131952743;

    public static int res476 = 2131952815;

    public static int res477 = 2131952936;

    public static int res478 = 2131953015;

    public static int res479 = 2131953069;

    public static int res480 = 2131951673;

    public static int res481 = 2131951779;

    public static int res482 = 2131951870;

    public static int res483 = 2131951927;

    public static int res484 = 2131952091;

    public static int res485 = 2131952258;

    public static int res486 = 2131952623;

    public static int res487 = 2131952689;

    public static int res488 = 2131952744;

    public static int res489 = 2131952816;

    public static int res490 = 2131952937;

    public static int res491 = 2131953016;

    public static int res492 = 2131953070;

    public static int res493 = 2131951674;

    public static int res494 = 2131951780;

    public static int res495 = 2131951871;

    public static int res496 = 2131951928;

    public static int res497 = 2131952092;

    public static int res498 = 2131952259;

    public static int res499 = 2131952624;

    public static int res500 = 2131952690;

    public static int res501 = 2131952745;

    public static int res502 = 2131952821;

    public static int res503 = 2131952938;

    public static int res504 = 2131953017;

    public static int res505 = 2131953071;

    public static int res506 = 2131951675;

    public static int res507 = 2131951781;

    public static int res508 = 2131951872;

    public static int res509 = 2131951940;

    public static int res510 = 2131952094;

    public static int res511 = 2131952260;

    public static int res512 = 2131952625;

    public static int res513 = 2131952691;

    public static int res514 = 2131952746;

    public static int res515 = 2131952822;

    public static int res516 = 2131952941;

    public static int res517 = 2131953018;

    public static int res518 = 2131953072;

    public static int res519 = 2131951676;

    public static int res520 = 2131951782;

    public static int res521 = 2131951873;

    public static int res522 = 2131951941;

    public static int res523 = 2131952095;

    public static int res524 = 2131952262;

    public static int res525 = 2131952640;

    public static int res526 = 2131952692;

    public static int res527 = 2131952747;

    public static int res528 = 2131952823;

    public static int res529 = 2131952942;

    public static int res530 = 2131953019;

    public static int res531 = 2131953073;

    public static int res532 = 2131951677;

    public static int res533 = 2131951783;

    public static int res534 = 2131951874;

    public static int res535 = 2131951942;

    public static int res536 = 2131952097;

    public static int res537 = 2131952264;

    public static int res538 = 2131952641;

    public static int res539 = 2131952693;

    public static int res540 = 2131952748;

    public static int res541 = 2131952824;

    public static int res542 = 2131952943;

    public static int res543 = 2131953020;

    public static int res544 = 2131953074;

    public static int res545 = 2131951678;

    public static int res546 = 2131951784;

    public static int res547 = 2131951875;

    public static int res548 = 2131951943;

    public static int res549 = 2131952098;

    public static int res550 = 2131952265;

    public static int res551 = 2131952642;

    public static int res552 = 2131952694;

    public static int res553 = 2131952749;

    public static int res554 = 2131952827;

    public static int res555 = 2131952944;

    public static int res556 = 2131953021;

    public static int res557 = 2131953075;

    public static int res558 = 2131951679;

    public static int res559 = 2131951785;

    public static int res560 = 2131951876;

    public static int res561 = 2131951944;

    public static int res562 = 2131952099;

    public static int res563 = 2131952273;

    public static int res564 = 2131952643;

    public static int res565 = 2131952695;

    public static int res566 = 2131952750;

    public static int res567 = 2131952828;

    public static int res568 = 2131952945;

    public static int res569 = 2131953022;

    public static int res570 = 2131953076;

    public static int res571 = 2131951689;

    public static int res572 = 2131951808;

    public static int res573 = 2131951877;

    public static int res574 = 2131951945;

    public static int res575 = 2131952100;

    public static int res576 = 2131952277;

    public static int res577 = 2131952644;

    public static int res578 = 2131952696;

    public static int res579 = 2131952751;

    public static int res580 = 2131952835;

    public static int res581 = 2131952951;

    public static int res582 = 2131953023;

    public static int res583 = 2131953077;

    public static int res584 = 2131951690;

    public static int res585 = 2131951809;

    public static int res586 = 2131951878;

    public static int res587 = 2131951947;

    public static int res588 = 2131952101;

    public static int res589 = 2131952278;

    public static int res590 = 2131952645;

    public static int res591 = 2131952697;

    public static int res592 = 2131952752;

    public static int res593 = 2131952836;

    public static int res594 = 2131952952;

    public static int res595 = 2131953024;

    public static int res596 = 2131953078;

    public static int res597 = 2131951697;

    public static int res598 = 2131951810;

    public static int res599 = 2131951879;

    public static int res600 = 2131951948;

    public static int res601 = 2131952102;

    public static int res602 = 2131952279;

    public static int res603 = 2131952646;

    public static int res604 = 2131952698;

    public static int res605 = 2131952753;

    public static int res606 = 2131952837;

    public static int res607 = 2131952953;

    public static int res608 = 2131953025;

    public static int res609 = 2131953080;

    public static int res610 = 2131951698;

    public static int res611 = 2131951811;

    public static int res612 = 2131951880;

    public static int res613 = 2131951949;

    public static int res614 = 2131952103;

    public static int res615 = 2131952281;

    public static int res616 = 2131952647;

    public static int res617 = 2131952699;

    public static int res618 = 2131952754;

    public static int res619 = 2131952838;

    public static int res620 = 2131952954;

    public static int res621 = 2131953026;

    public static int res622 = 2131953081;

    public static int res623 = 2131951699;

    public static int res624 = 2131951812;

    public static int res625 = 2131951881;

    public static int res626 = 2131951950;

    public static int res627 = 2131952104;

    public static int res628 = 2131952283;

    public static int res629 = 2131952648;

    public static int res630 = 2131952700;

    public static int res631 = 2131952755;

    public static int res632 = 2131952839;

    public static int res633 = 2131952960;

    public static int res634 = 2131953027;

    public static int res635 = 2131953082;

    public static int res636 = 2131951700;

    public static int res637 = 2131951813;

    public static int res638 = 2131951882;

    public static int res639 = 2131951951;

    public static int res640 = 2131952105;

    public static int res641 = 2131952284;

    public static int res642 = 2131952649;

    public static int res643 = 2131952703;

    public static int res644 = 2131952756;

    public static int res645 = 2131952842;

    public static int res646 = 2131952962;

    public static int res647 = 2131953028;

    public static int res648 = 2131953085;

    public static int res649 = 2131951701;

    public static int res650 = 2131951814;

    public static int res651 = 2131951883;

    public static int res652 = 2131951952;

    public static int res653 = 2131952106;

    public static int res654 = 2131952285;

    public static int res655 = 2131952650;

    public static int res656 = 2131952704;

    public static int res657 = 2131952757;

    public static int res658 = 2131952843;

    public static int res659 = 2131952963;

    public static int res660 = 2131953029;

    public static int res661 = 2131953086;

    /**
     * The last run starts here with 2131951702, one below res0's 2131951703. res663 (2131951815)
     * is one below res1 (2131951816), and res674, the final numbered field, is 2131953087, one
     * below res12. The closeness does not hold all the way along, though: res665's 2131951953 is
     * three below res3's 2131951956.
     */
    public static int res662 = 2131951702;

    public static int res663 = 2131951815;

    public static int res664 = 2131951884;

    public static int res665 = 2131951953;

    public static int res666 = 2131952107;

    public static int res667 = 2131952286;

    public static int res668 = 2131952651;

    public static int res669 = 2131952705;

    public static int res670 = 2131952758;

    public static int res671 = 2131952846;

    public static int res672 = 2131952964;

    public static int res673 = 2131953031;

    public static int res674 = 2131953087;

    /*
     * Named ids, each set from R. The numbered fields above hold fixed values; these follow
     * whatever id the resource table gives the named resource.
     */

    // Strings
    public static int A4 = R.string.A4;

    /**
     * This field and the other short-named fields copy the same-named R.string entry unchanged.
     * Renaming a field here leaves the resource name alone. Renaming or removing the resource
     * makes the right-hand side fail to compile, because each initializer refers directly to a
     * field of R.string.
     */
    public static int B4 = R.string.B4;

    public static int C4 = R.string.C4;

    public static int D4 = R.string.D4;

    public static int E4 = R.string.E4;

    /**
     * R is written with no package and no import, and ResourceIds declares no nested type of that
     * name. Java therefore resolves it to a class named R in package app.res. Moving this file to
     * another package leaves every R.string reference here unresolved until an import or a fully
     * qualified name is added.
     */
    public static int ExactAlarmAction = R.string.ExactAlarmAction;

    public static int ExactAlarmMessage = R.string.ExactAlarmMessage;

    public static int F4 = R.string.F4;

    public static int G4 = R.string.G4;

    public static int N2 = R.string.N2;

    /**
     * The string fields run in code-point order of their names: capitals first, then '_', then
     * lowercase. That is why E4 comes before ExactAlarmAction, Y6 before account_category_title,
     * alarmDialogPositive before alarm_category_title, and re_login_cancel before
     * realtime_category_title. An entry placed out of that order compiles and works the same; only
     * the order is lost.
     */
    public static int Y6 = R.string.Y6;

    /**
     * Static initializers run in textual order, so every named field is set after all the numbered
     * ones. No initializer in the class reads another field of ResourceIds; each reads only a
     * literal or a field of R. Reordering lines therefore changes no value.
     */
    public static int account_category_title = R.string.account_category_title;

    public static int account_login_summary = R.string.account_login_summary;

    public static int account_login_title = R.string.account_login_title;

    /**
     * Each named field holds a copy of the int taken at class initialization, not a link to R.
     * Assigning to it changes what readers of ResourceIds see, while
     * R.string.account_logout_confirm_summary keeps its own value. If the R field ever changed
     * after this class initialized, this copy would keep the old number.
     */
    public static int account_logout_confirm_summary = R.string.account_logout_confirm_summary;

    public static int account_logout_confirm_title = R.string.account_logout_confirm_title;

    public static int account_logout_summary = R.string.account_logout_summary;

    public static int account_logout_title = R.string.account_logout_title;

    public static int addStops = R.string.addStops;

    /**
     * Reading any one field, named or numbered, initializes the whole class. All 675 literal
     * assignments and every copy from R run at that moment, not field by field on first use. A
     * failure while reading R during that step leaves ResourceIds unusable for the rest of the
     * run.
     */
    public static int addressNotFound = R.string.addressNotFound;

    public static int alarmDialogNegative = R.string.alarmDialogNegative;

    public static int alarmDialogPositive = R.string.alarmDialogPositive;

    public static int alarm_category_title = R.string.alarm_category_title;

    public static int alarm_duration_summary = R.string.alarm_duration_summary;

    public static int alarm_duration_title = R.string.alarm_duration_title;

    public static int alarm_speech_summary = R.string.alarm_speech_summary;

    public static int alarm_speech_title = R.string.alarm_speech_title;

    public static int alarm_type_summary = R.string.alarm_type_summary;

    public static int alarm_type_title = R.string.alarm_type_title;

    public static int alert_notification_summary = R.string.alert_notification_summary;

    public static int alert_notification_title = R.string.alert_notification_title;

    public static int arrivalReminder = R.string.arrivalReminder;

    public static int arrivalSeconds = R.string.arrivalSeconds;

    public static int arrivalTimeLabel = R.string.arrivalTimeLabel;

    public static int arrivalTimer = R.string.arrivalTimer;

    public static int arrived = R.string.arrived;

    public static int arrivedAlternate = R.string.arrivedAlternate;

    public static int arrivingSummary = R.string.arrivingSummary;

    public static int breaking_news_title = R.string.breaking_news_title;

    public static int buffer_zone_end = R.string.buffer_zone_end;

    public static int buffer_zone_start = R.string.buffer_zone_start;

    public static int busInfo = R.string.busInfo;

    public static int busRoute = R.string.busRoute;

    public static int bus_note_dog = R.string.bus_note_dog;

    public static int bus_refresh_summary = R.string.bus_refresh_summary;

    public static int bus_refresh_title = R.string.bus_refresh_title;

    public static int bus_type_double_decker = R.string.bus_type_double_decker;

    public static int bus_type_fu_kang = R.string.bus_type_fu_kang;

    public static int bus_type_low_floor = R.string.bus_type_low_floor;

    public static int checkInReminderMessage = R.string.checkInReminderMessage;

    public static int checkInReminderTitle = R.string.checkInReminderTitle;

    public static int chevron_collapsed_description = R.string.chevron_collapsed_description;

    public static int chevron_expanded_description = R.string.chevron_expanded_description;

    /**
     * Every named field shares its simple name with the R.string (or R.layout) field it copies.
     * Code that static-imports both ResourceIds.* and R.string.* would get an ambiguity error when
     * it uses such a name, and would have to qualify it with one of the classes.
     */
    public static int citySelectConfirm = R.string.citySelectConfirm;

    public static int citySelectDescription = R.string.citySelectDescription;

    public static int citySelectTitle = R.string.citySelectTitle;

    public static int clearHistoryConfirm = R.string.clearHistoryConfirm;

    public static int clearHistoryTitle = R.string.clearHistoryTitle;

    public static int clear_cache_summary = R.string.clear_cache_summary;

    public static int clear_cache_title = R.string.clear_cache_title;

    public static int clear_data_category_title = R.string.clear_data_category_title;

    public static int clear_data_summary = R.string.clear_data_summary;

    public static int clear_data_title = R.string.clear_data_title;

    public static int color_picker_title = R.string.color_picker_title;

    public static int confirmText = R.string.confirmText;

    public static int confirmationNegativeText = R.string.confirmationNegativeText;

    public static int confirmationPositiveText = R.string.confirmationPositiveText;

    public static int countdownMessage = R.string.countdownMessage;

    public static int create = R.string.create;

    public static int create_new_group = R.string.create_new_group;

    public static int data_category_title = R.string.data_category_title;

    public static int database_checking = R.string.database_checking;

    public static int database_update_failed = R.string.database_update_failed;

    public static int database_update_notification = R.string.database_update_notification;

    public static int database_updating = R.string.database_updating;

    public static int database_version_format = R.string.database_version_format;

    public static int database_version_title = R.string.database_version_title;

    public static int debug_notification_summary = R.string.debug_notification_summary;

    public static int debug_notification_title = R.string.debug_notification_title;

    public static int defaultGroupName = R.string.defaultGroupName;

    public static int deleteHistoryCancel = R.string.deleteHistoryCancel;

    public static int deleteHistoryConfirm = R.string.deleteHistoryConfirm;

    public static int deleteHistoryMessage = R.string.deleteHistoryMessage;

    public static int deleteHistoryTitle = R.string.deleteHistoryTitle;

    public static int deleteKeyDescription = R.string.deleteKeyDescription;

    public static int depart = R.string.depart;

    public static int departureTimeLabel = R.string.departureTimeLabel;

    public static int dialogNegativeAction = R.string.dialogNegativeAction;

    public static int dialogNegativeButton = R.string.dialogNegativeButton;

    /**
     * dialogPositive, dialogPositiveAction and dialogPositiveButton are three separate fields,
     * each copied from its own R.string entry. Since all of them are plain ints, passing the wrong
     * one compiles without complaint. Only the name chosen at the call site decides which string
     * id is used.
     */
    public static int dialogPositive = R.string.dialogPositive;

    public static int dialogPositiveAction = R.string.dialogPositiveAction;

    public static int dialogPositiveButton = R.string.dialogPositiveButton;

    public static int directionsOptionDialogTitle = R.string.directionsOptionDialogTitle;

    public static int disabledLabel1 = R.string.disabledLabel1;

    public static int disabledLabel2 = R.string.disabledLabel2;

    public static int display_option_summary = R.string.display_option_summary;

    public static int display_option_title = R.string.display_option_title;

    public static int distanceSummary = R.string.distanceSummary;

    public static int downloadRetryAction = R.string.downloadRetryAction;

    public static int downloadRetryBody = R.string.downloadRetryBody;

    public static int downloadRetryContent = R.string.downloadRetryContent;

    public static int downloadRetryTitle = R.string.downloadRetryTitle;

    public static int dstPlaceHint = R.string.dstPlaceHint;

    public static int durationMinutes = R.string.durationMinutes;

    public static int durationSeconds = R.string.durationSeconds;

    public static int edit_group_title = R.string.edit_group_title;

    public static int emptyMessage = R.string.emptyMessage;

    public static int emptyNotificationMessage = R.string.emptyNotificationMessage;

    public static int emptySubtitle = R.string.emptySubtitle;

    public static int emptyTitle = R.string.emptyTitle;

    public static int enabledLabel1 = R.string.enabledLabel1;

    public static int enabledLabel2 = R.string.enabledLabel2;

    public static int errorCodeFormat = R.string.errorCodeFormat;

    public static int estimationPlaceholder = R.string.estimationPlaceholder;

    public static int event_notification_summary = R.string.event_notification_summary;

    public static int event_notification_title = R.string.event_notification_title;

    public static int feedbackEmailAddress = R.string.feedbackEmailAddress;

    public static int feedbackEmailChooserTitle = R.string.feedbackEmailChooserTitle;

    public static int feedbackEmailDeviceInfo = R.string.feedbackEmailDeviceInfo;

    public static int feedbackEmailHeader = R.string.feedbackEmailHeader;

    public static int feedbackEmailNoAppError = R.string.feedbackEmailNoAppError;

    public static int feedbackMailSubject = R.string.feedbackMailSubject;

    public static int getOffReminder = R.string.getOffReminder;

    public static int getOnAlarmDefaultOption = R.string.getOnAlarmDefaultOption;

    public static int getOnAlarmMinutesOption = R.string.getOnAlarmMinutesOption;

    public static int googleWarningConfirm = R.string.googleWarningConfirm;

    public static int googleWarningPositive = R.string.googleWarningPositive;

    public static int googleWarningTitle = R.string.googleWarningTitle;

    public static int gotoStop = R.string.gotoStop;

    public static int groupDialogMessage = R.string.groupDialogMessage;

    public static int groupDialogNegative = R.string.groupDialogNegative;

    public static int groupDialogTitle = R.string.groupDialogTitle;

    public static int histogramTitle = R.string.histogramTitle;

    public static int historyDescription = R.string.historyDescription;

    public static int ignoreButton = R.string.ignoreButton;

    public static int increment_update_summary = R.string.increment_update_summary;

    public static int increment_update_title = R.string.increment_update_title;

    public static int information_category_title = R.string.information_category_title;

    public static int ixraRiaTitle = R.string.ixraRiaTitle;

    public static int joinReminderMessage = R.string.joinReminderMessage;

    public static int joinReminderTitle = R.string.joinReminderTitle;

    public static int khhTicketPriceCard = R.string.khhTicketPriceCard;

    public static int khhTicketPriceFull = R.string.khhTicketPriceFull;

    public static int khhTicketPriceHalf = R.string.khhTicketPriceHalf;

    public static int khhTransitTime = R.string.khhTransitTime;

    public static int label_departure_time = R.string.label_departure_time;

    public static int label_terminal_station = R.string.label_terminal_station;

    public static int label_train_number_and_type = R.string.label_train_number_and_type;

    public static int localeSettingSubtitle = R.string.localeSettingSubtitle;

    public static int localeSettingTitle = R.string.localeSettingTitle;

    public static int loginText = R.string.loginText;

    public static int logout_dialog_confirm = R.string.logout_dialog_confirm;

    public static int logout_dialog_message = R.string.logout_dialog_message;

    public static int logout_dialog_title = R.string.logout_dialog_title;

    public static int longRemind = R.string.longRemind;

    public static int longSpeech = R.string.longSpeech;

    public static int manage_battle_radius = R.string.manage_battle_radius;

    public static int map = R.string.map;

    public static int migrateButton = R.string.migrateButton;

    public static int migrateMessage = R.string.migrateMessage;

    public static int migrateSubMessage = R.string.migrateSubMessage;

    public static int migrateTitle = R.string.migrateTitle;

    public static int minutesLabel = R.string.minutesLabel;

    public static int minutesLeft = R.string.minutesLeft;

    public static int minutesLeftAlternate = R.string.minutesLeftAlternate;

    public static int minutesText = R.string.minutesText;

    public static int minutesUntil = R.string.minutesUntil;

    public static int minutesUntilAlternate = R.string.minutesUntilAlternate;

    public static int nearbyDstPlaceMessage = R.string.nearbyDstPlaceMessage;

    public static int nearbyDstPlaceTitle = R.string.nearbyDstPlaceTitle;

    public static int nearbyIconDescription = R.string.nearbyIconDescription;

    public static int nearbyNoLocationAction = R.string.nearbyNoLocationAction;

    public static int nearbyNoLocationMessage = R.string.nearbyNoLocationMessage;

    public static int nearbyNoLocationTitle = R.string.nearbyNoLocationTitle;

    public static int nearbySrcPlaceMessage = R.string.nearbySrcPlaceMessage;

    public static int nearbySrcPlaceTitle = R.string.nearbySrcPlaceTitle;

    public static int negativeLabel = R.string.negativeLabel;

    public static int news_notification_summary = R.string.news_notification_summary;

    public static int news_notification_title = R.string.news_notification_title;

    public static int noHistogramTitle = R.string.noHistogramTitle;

    public static int noHistoryResultMessage = R.string.noHistoryResultMessage;

    public static int noIxraRia = R.string.noIxraRia;

    public static int noOffsetLabel = R.string.noOffsetLabel;

    public static int noRemoteResultMessage = R.string.noRemoteResultMessage;

    public static int noRemoteResultTitle = R.string.noRemoteResultTitle;

    public static int notificationPermissionMessage = R.string.notificationPermissionMessage;

    public static int notificationPermissionNegative = R.string.notificationPermissionNegative;

    public static int notificationPermissionNegativeButton = R.string.notificationPermissionNegativeButton;

    public static int notificationPermissionPositive = R.string.notificationPermissionPositive;

    public static int notificationPermissionPositiveButton = R.string.notificationPermissionPositiveButton;

    public static int notificationPermissionTitle = R.string.notificationPermissionTitle;

    public static int notification_category_title = R.string.notification_category_title;

    public static int notification_center_title = R.string.notification_center_title;

    public static int openLinkError = R.string.openLinkError;

    public static int optionLabel = R.string.optionLabel;

    public static int others_category_title = R.string.others_category_title;

    public static int others_license_title = R.string.others_license_title;

    public static int others_privacy_title = R.string.others_privacy_title;

    public static int others_terms_title = R.string.others_terms_title;

    public static int overLimitButton = R.string.overLimitButton;

    public static int overLimitMessage = R.string.overLimitMessage;

    public static int overLimitTitle = R.string.overLimitTitle;

    public static int passByBuses = R.string.passByBuses;

    public static int passby_message = R.string.passby_message;

    public static int passby_negative_text = R.string.passby_negative_text;

    public static int passby_positive_text = R.string.passby_positive_text;

    public static int placeIconDescription = R.string.placeIconDescription;

    public static int placeViewIconDescription = R.string.placeViewIconDescription;

    public static int podcastSubtitle = R.string.podcastSubtitle;

    public static int policy_category_title = R.string.policy_category_title;

    public static int policy_detail_title = R.string.policy_detail_title;

    public static int policy_privacy_title = R.string.policy_privacy_title;

    public static int policy_terms_title = R.string.policy_terms_title;

    public static int positiveLabel = R.string.positiveLabel;

    public static int pushTopicBreaking = R.string.pushTopicBreaking;

    public static int pushTopicDebug = R.string.pushTopicDebug;

    public static int pushTopicOperation = R.string.pushTopicOperation;

    public static int re_login_cancel = R.string.re_login_cancel;

    public static int re_login_confirm = R.string.re_login_confirm;

    public static int re_login_message = R.string.re_login_message;

    public static int re_login_title = R.string.re_login_title;

    public static int realtime_category_title = R.string.realtime_category_title;

    public static int remoteErrorMessage = R.string.remoteErrorMessage;

    public static int remoteErrorTitle = R.string.remoteErrorTitle;

    public static int remove = R.string.remove;

    public static int retry = R.string.retry;

    public static int routeDescription = R.string.routeDescription;

    public static int routeDetailOption = R.string.routeDetailOption;

    public static int routeMapOption = R.string.routeMapOption;

    public static int routePlanning = R.string.routePlanning;

    public static int routeTimeTableOption = R.string.routeTimeTableOption;

    public static int routeTypeFirstOption = R.string.routeTypeFirstOption;

    public static int routeTypeSecondOption = R.string.routeTypeSecondOption;

    public static int routeTypeThirdOption = R.string.routeTypeThirdOption;

    public static int routeTypeTitle = R.string.routeTypeTitle;

    public static int routes_to_groups = R.string.routes_to_groups;

    public static int scheduleIconDescription = R.string.scheduleIconDescription;

    public static int searchActionLabel = R.string.searchActionLabel;

    public static int searchBarHint = R.string.searchBarHint;

    public static int searchDescription = R.string.searchDescription;

    public static int segmentation = R.string.segmentation;

    public static int sendFeedbackMessage = R.string.sendFeedbackMessage;

    public static int sendFeedbackNegative = R.string.sendFeedbackNegative;

    public static int sendFeedbackPositive = R.string.sendFeedbackPositive;

    public static int sendFeedbackTitle = R.string.sendFeedbackTitle;

    public static int servOver = R.string.servOver;

    public static int shareLabel = R.string.shareLabel;

    public static int shortRemind = R.string.shortRemind;

    public static int shortSpeech = R.string.shortSpeech;

    public static int sortRoutes = R.string.sortRoutes;

    public static int srcPlaceHint = R.string.srcPlaceHint;

    public static int stationNameLabel = R.string.stationNameLabel;

    public static int statusFormat = R.string.statusFormat;

    public static int stopDialogMessage = R.string.stopDialogMessage;

    public static int stopDialogNegative = R.string.stopDialogNegative;

    public static int stopDialogTitle = R.string.stopDialogTitle;

    public static int stopNameWithCount = R.string.stopNameWithCount;

    public static int stopSubtitle = R.string.stopSubtitle;

    public static int stop_description = R.string.stop_description;

    public static int stop_description_with_bus = R.string.stop_description_with_bus;

    public static int stringOffline = R.string.stringOffline;

    public static int stringStart = R.string.stringStart;

    public static int stringStop = R.string.stringStop;

    public static int stringTimeout = R.string.stringTimeout;

    public static int ticketPriceFull = R.string.ticketPriceFull;

    public static int ticketPriceHalf = R.string.ticketPriceHalf;

    public static int timeFormat = R.string.timeFormat;

    public static int tracker_create_title = R.string.tracker_create_title;

    public static int tracker_description_hint = R.string.tracker_description_hint;

    public static int tracker_description_label = R.string.tracker_description_label;

    public static int tracker_dialog_negative = R.string.tracker_dialog_negative;

    public static int tracker_dialog_positive = R.string.tracker_dialog_positive;

    public static int tracker_edit_title = R.string.tracker_edit_title;

    public static int tracker_name_hint = R.string.tracker_name_hint;

    public static int tracker_name_label = R.string.tracker_name_label;

    public static int tracker_name_too_long = R.string.tracker_name_too_long;

    public static int trainFilterAll = R.string.trainFilterAll;

    public static int trainFilterHandicap = R.string.trainFilterHandicap;

    public static int trainFilterLocalTrain = R.string.trainFilterLocalTrain;

    public static int trainFilterReserved = R.string.trainFilterReserved;

    public static int train_info_empty_description = R.string.train_info_empty_description;

    public static int train_info_empty_title = R.string.train_info_empty_title;

    public static int train_info_offline_description = R.string.train_info_offline_description;

    public static int train_info_offline_title = R.string.train_info_offline_title;

    public static int train_info_title = R.string.train_info_title;

    public static int train_refresh_summary = R.string.train_refresh_summary;

    public static int train_refresh_title = R.string.train_refresh_title;

    public static int train_schedule_row_description = R.string.train_schedule_row_description;

    public static int transitTime = R.string.transitTime;

    public static int transitTypeBus = R.string.transitTypeBus;

    public static int transitTypeMetro = R.string.transitTypeMetro;

    public static int transitTypeTitle = R.string.transitTypeTitle;

    public static int transitTypeTrain = R.string.transitTypeTrain;

    public static int ui_bottom_switch_summary = R.string.ui_bottom_switch_summary;

    public static int ui_bottom_switch_title = R.string.ui_bottom_switch_title;

    public static int ui_options_category_title = R.string.ui_options_category_title;

    public static int ui_style_item_summary = R.string.ui_style_item_summary;

    public static int ui_style_item_title = R.string.ui_style_item_title;

    public static int ui_top_switch_summary = R.string.ui_top_switch_summary;

    public static int ui_top_switch_title = R.string.ui_top_switch_title;

    public static int update_frequency_summary = R.string.update_frequency_summary;

    public static int update_frequency_title = R.string.update_frequency_title;

    public static int widgetIntroBadge = R.string.widgetIntroBadge;

    public static int widgetIntroButton = R.string.widgetIntroButton;

    public static int widgetIntroDescription = R.string.widgetIntroDescription;

    public static int widgetIntroFirstFeature = R.string.widgetIntroFirstFeature;

    public static int widgetIntroFirstSectionTitle = R.string.widgetIntroFirstSectionTitle;

    public static int widgetIntroFourthSectionTitle = R.string.widgetIntroFourthSectionTitle;

    public static int widgetIntroSecondFeature = R.string.widgetIntroSecondFeature;

    public static int widgetIntroSecondSectionDescription = R.string.widgetIntroSecondSectionDescription;

    public static int widgetIntroSecondSectionTitle = R.string.widgetIntroSecondSectionTitle;

    public static int widgetIntroThirdSectionDescription = R.string.widgetIntroThirdSectionDescription;

    public static int widgetIntroThirdSectionTitle = R.string.widgetIntroThirdSectionTitle;

    public static int widgetIntroTitle = R.string.widgetIntroTitle;

    public static int widget_category_title = R.string.widget_category_title;

    public static int widget_item_summary = R.string.widget_item_summary;

    /**
     * This is the last string id. The class ends with fragment_favorites_edit, which is the one
     * field copied from R.layout rather than R.string. It is also an int, so nothing in the type
     * system stops it from reaching a call that expects a string id.
     */
    public static int widget_item_title = R.string.widget_item_title;

    // Layouts
    public static int fragment_favorites_edit = R.layout.fragment_favorites_edit;
}
