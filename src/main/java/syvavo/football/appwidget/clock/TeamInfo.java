package syvavo.football.appwidget.clock;

import android.util.SparseArray;

import java.util.HashMap;

/**
 * Static lookup tables from numeric club ids to short text handles; nothing here is held per
 * instance.
 */
public class TeamInfo
{
	/**
	 * Returns null when the id has no entry, as HashMap.get does for an absent key.
	 */
	public static String getShortName(String clubId)
	{
		return shortName.get(clubId);
	}
	private static final HashMap<String, String> shortName = new HashMap<String, String>();
	
	/**
	 * SparseArray.get returns null for an id with no entry, and the ids have gaps (15, 19 and 20
	 * are absent, for one), so callers must handle null. Handles are not fixed width: "SC" has two
	 * characters and "FSVOR" has five.
	 */
	public static String getClubHandle(int clubId)
	{
		return clubHandle.get(clubId);
	}
	
	/**
	 * Written only inside the static block below, which runs once when the class is initialized.
	 * After that every access is a read.
	 */
	private static final SparseArray<String> clubHandle = new SparseArray<String>();
	static
	{
		// Integer.valueOf boxes the id, and it is unboxed again because put takes an int key.
		clubHandle.put(Integer.valueOf(1), "HSV");
		clubHandle.put(Integer.valueOf(2), "BVB");
		// Putting an existing key replaces its value, so repeating ids 1 and 2 with the same
		// handles leaves the table unchanged.
		clubHandle.put(Integer.valueOf(1), "HSV");
		clubHandle.put(Integer.valueOf(2), "BVB");
		clubHandle.put(Integer.valueOf(3), "BRE");
		clubHandle.put(Integer.valueOf(4), "BMG");
		clubHandle.put(Integer.valueOf(5), "HOF");
		clubHandle.put(Integer.valueOf(6), "SCF");
		clubHandle.put(Integer.valueOf(7), "M05");
		clubHandle.put(Integer.valueOf(8), "FCA");
		clubHandle.put(Integer.valueOf(9), "F95");
		// Handles are not unique. "FCN" is stored under 10, 111, 150, 200 and 239, and "BVB" under
		// 2, 177, 199, 210 and 258, so a handle cannot be mapped back to a single id.
		clubHandle.put(Integer.valueOf(10), "FCN");
		clubHandle.put(Integer.valueOf(11), "SGF");
		clubHandle.put(Integer.valueOf(12), "FCB");
		clubHandle.put(Integer.valueOf(13), "FFM");
		clubHandle.put(Integer.valueOf(14), "B04");
		clubHandle.put(Integer.valueOf(16), "WOB");
		clubHandle.put(Integer.valueOf(17), "H96");
		clubHandle.put(Integer.valueOf(18), "S04");
		clubHandle.put(Integer.valueOf(21), "BSC");
		clubHandle.put(Integer.valueOf(22), "DSC");
		clubHandle.put(Integer.valueOf(23), "SGD");
		clubHandle.put(Integer.valueOf(26), "EBS");
		clubHandle.put(Integer.valueOf(69), "OSN");
		clubHandle.put(Integer.valueOf(70), "AUE");
		clubHandle.put(Integer.valueOf(71), "HDH");
		clubHandle.put(Integer.valueOf(72), "M60");
		clubHandle.put(Integer.valueOf(73), "RBL");
		clubHandle.put(Integer.valueOf(75), "FCI");
		clubHandle.put(Integer.valueOf(76), "FCK");
		clubHandle.put(Integer.valueOf(77), "FOR");
		clubHandle.put(Integer.valueOf(78), "FCE");
		clubHandle.put(Integer.valueOf(79), "BOC");
		clubHandle.put(Integer.valueOf(80), "AAL");
		clubHandle.put(Integer.valueOf(81), "TRI");
		clubHandle.put(Integer.valueOf(82), "KOE");
		clubHandle.put(Integer.valueOf(83), "KSC");
		clubHandle.put(Integer.valueOf(84), "SAA");
		clubHandle.put(Integer.valueOf(85), "D98");
		clubHandle.put(Integer.valueOf(86), "WBR");
		clubHandle.put(Integer.valueOf(87), "FSV");
		clubHandle.put(Integer.valueOf(88), "BFC");
		clubHandle.put(Integer.valueOf(89), "MST");
		clubHandle.put(Integer.valueOf(90), "STP");
		clubHandle.put(Integer.valueOf(91), "SVS");
		clubHandle.put(Integer.valueOf(92), "MSV");
		clubHandle.put(Integer.valueOf(93), "SCP");
		clubHandle.put(Integer.valueOf(94), "REG");
		clubHandle.put(Integer.valueOf(95), "FCU");
		clubHandle.put(Integer.valueOf(96), "SFB");
		clubHandle.put(Integer.valueOf(97), "SAV");
		clubHandle.put(Integer.valueOf(98), "NEC");
		clubHandle.put(Integer.valueOf(99), "LPS");
		clubHandle.put(Integer.valueOf(100), "NST");
		clubHandle.put(Integer.valueOf(101), "MAG");
		clubHandle.put(Integer.valueOf(102), "SWH");
		clubHandle.put(Integer.valueOf(103), "BAH");
		clubHandle.put(Integer.valueOf(104), "ROS");
		clubHandle.put(Integer.valueOf(105), "PFH");
		clubHandle.put(Integer.valueOf(106), "VIH");
		clubHandle.put(Integer.valueOf(107), "SVJ");
		clubHandle.put(Integer.valueOf(108), "RAT");
		clubHandle.put(Integer.valueOf(109), "NM\u00c3\u0153");
		clubHandle.put(Integer.valueOf(110), "FVI");
		clubHandle.put(Integer.valueOf(111), "FCN");
		clubHandle.put(Integer.valueOf(112), "REH");
		clubHandle.put(Integer.valueOf(134), "SC");
		clubHandle.put(Integer.valueOf(135), "HRO");
		clubHandle.put(Integer.valueOf(137), "SVWE");
		clubHandle.put(Integer.valueOf(138), "SVWA");
		clubHandle.put(Integer.valueOf(139), "SVU");
		clubHandle.put(Integer.valueOf(140), "KIE");
		clubHandle.put(Integer.valueOf(141), "HFC");
		clubHandle.put(Integer.valueOf(142), "ERF");
		clubHandle.put(Integer.valueOf(144), "STU");
		clubHandle.put(Integer.valueOf(145), "ELV");
		clubHandle.put(Integer.valueOf(150), "FCN");
		clubHandle.put(Integer.valueOf(151), "AAA");
		clubHandle.put(Integer.valueOf(152), "BSV");
		clubHandle.put(Integer.valueOf(154), "HOM");
		clubHandle.put(Integer.valueOf(155), "FCAW");
		clubHandle.put(Integer.valueOf(156), "CZJ");
		clubHandle.put(Integer.valueOf(159), "OFK");
		clubHandle.put(Integer.valueOf(160), "V89B");
		clubHandle.put(Integer.valueOf(161), "VK");
		clubHandle.put(Integer.valueOf(162), "WBK");
		clubHandle.put(Integer.valueOf(163), "FTB");
		clubHandle.put(Integer.valueOf(164), "FSVOR");
		clubHandle.put(Integer.valueOf(168), "SG94");
		clubHandle.put(Integer.valueOf(169), "UNT");
		clubHandle.put(Integer.valueOf(172), "USCP");
		clubHandle.put(Integer.valueOf(173), "SFS");
		clubHandle.put(Integer.valueOf(174), "SVW");
		clubHandle.put(Integer.valueOf(175), "SVAW");
		clubHandle.put(Integer.valueOf(176), "VFB");
		clubHandle.put(Integer.valueOf(177), "BVB");
		clubHandle.put(Integer.valueOf(178), "HSV");
		clubHandle.put(Integer.valueOf(179), "REH");
		clubHandle.put(Integer.valueOf(181), "SC");
		clubHandle.put(Integer.valueOf(182), "UH");
		clubHandle.put(Integer.valueOf(183), "TEST");
		clubHandle.put(Integer.valueOf(184), "AJAX");
		clubHandle.put(Integer.valueOf(185), "ARS");
		clubHandle.put(Integer.valueOf(186), "LIV");
		clubHandle.put(Integer.valueOf(187), "FCO");
		clubHandle.put(Integer.valueOf(188), "HK");
		clubHandle.put(Integer.valueOf(189), "M\u00c3\ufffdL");
		clubHandle.put(Integer.valueOf(190), "MCI");
		clubHandle.put(Integer.valueOf(191), "OM");
		clubHandle.put(Integer.valueOf(192), "NAP");
		clubHandle.put(Integer.valueOf(193), "REA");
		clubHandle.put(Integer.valueOf(194), "RWE");
		clubHandle.put(Integer.valueOf(195), "SHA");
		clubHandle.put(Integer.valueOf(196), "STA");
		clubHandle.put(Integer.valueOf(197), "SVW07");
		clubHandle.put(Integer.valueOf(198), "ZEN");
		clubHandle.put(Integer.valueOf(199), "BVB");
		clubHandle.put(Integer.valueOf(200), "FCN");
		clubHandle.put(Integer.valueOf(201), "FCB");
		clubHandle.put(Integer.valueOf(202), "STP");
		clubHandle.put(Integer.valueOf(203), "NAP");
		clubHandle.put(Integer.valueOf(204), "HSV");
		clubHandle.put(Integer.valueOf(205), "S04");
		clubHandle.put(Integer.valueOf(206), "FCK");
		clubHandle.put(Integer.valueOf(207), "LIV");
		clubHandle.put(Integer.valueOf(208), "AAL");
		clubHandle.put(Integer.valueOf(209), "ZEN");
		clubHandle.put(Integer.valueOf(210), "BVB");
		clubHandle.put(Integer.valueOf(211), "SVW07");
		clubHandle.put(Integer.valueOf(212), "ROM");
		clubHandle.put(Integer.valueOf(213), "BAR");
		clubHandle.put(Integer.valueOf(214), "ATL");
		clubHandle.put(Integer.valueOf(215), "CHE");
		clubHandle.put(Integer.valueOf(216), "SLB");
		clubHandle.put(Integer.valueOf(217), "FCP");
		clubHandle.put(Integer.valueOf(218), "PSG");
		clubHandle.put(Integer.valueOf(219), "BAS");
		clubHandle.put(Integer.valueOf(220), "JUV");
		clubHandle.put(Integer.valueOf(221), "CSK");
		clubHandle.put(Integer.valueOf(222), "OLY");
		clubHandle.put(Integer.valueOf(223), "GS");
		clubHandle.put(Integer.valueOf(224), "SCP");
		clubHandle.put(Integer.valueOf(225), "ATH");
		clubHandle.put(Integer.valueOf(226), "ASM");
		clubHandle.put(Integer.valueOf(227), "RSCA");
		clubHandle.put(Integer.valueOf(228), "LUD");
		clubHandle.put(Integer.valueOf(229), "APOEL");
		clubHandle.put(Integer.valueOf(230), "BATE");
		clubHandle.put(Integer.valueOf(231), "MAR");
		clubHandle.put(Integer.valueOf(232), "MFF");
		clubHandle.put(Integer.valueOf(234), "RBS");
		clubHandle.put(Integer.valueOf(235), "FCK");
		clubHandle.put(Integer.valueOf(239), "FCN");
		clubHandle.put(Integer.valueOf(240), "BSC");
		clubHandle.put(Integer.valueOf(242), "SCV");
		clubHandle.put(Integer.valueOf(243), "RWO");
		clubHandle.put(Integer.valueOf(244), "FCK");
		// SparseArray keeps its keys sorted and finds them by binary search. Ids put in ascending
		// order are appended at the end. Id 86 already exists, so this put only replaces its
		// value.
		clubHandle.put(Integer.valueOf(86), "WBR");
		clubHandle.put(Integer.valueOf(246), "SFL");
		clubHandle.put(Integer.valueOf(247), "HEN");
		clubHandle.put(Integer.valueOf(248), "KFC");
		clubHandle.put(Integer.valueOf(249), "SGW");
		clubHandle.put(Integer.valueOf(250), "SVR");
		clubHandle.put(Integer.valueOf(253), "BSC");
		clubHandle.put(Integer.valueOf(258), "BVB");
		clubHandle.put(Integer.valueOf(260), "RHE");
		clubHandle.put(Integer.valueOf(261), "RHE");
		clubHandle.put(Integer.valueOf(262), "KAWA");
		clubHandle.put(Integer.valueOf(263), "KAWA");
		clubHandle.put(Integer.valueOf(264), "JDT");
		clubHandle.put(Integer.valueOf(265), "JDT");
		clubHandle.put(Integer.valueOf(267), "SC");
		clubHandle.put(Integer.valueOf(268), "EBS");
		clubHandle.put(Integer.valueOf(269), "SC");
		clubHandle.put(Integer.valueOf(270), "ATL");
		clubHandle.put(Integer.valueOf(271), "KAWA");
		clubHandle.put(Integer.valueOf(272), "FCK");
		clubHandle.put(Integer.valueOf(273), "KOE");
		clubHandle.put(Integer.valueOf(274), "HOF");
		clubHandle.put(Integer.valueOf(275), "PIR");
		clubHandle.put(Integer.valueOf(276), "SAL");
		clubHandle.put(Integer.valueOf(277), "L\u00c3\u0153B");
		clubHandle.put(Integer.valueOf(278), "SVM");
		clubHandle.put(Integer.valueOf(279), "SSVR");
		clubHandle.put(Integer.valueOf(280), "ERN");
		clubHandle.put(Integer.valueOf(281), "BU");
		clubHandle.put(Integer.valueOf(282), "ABE");
		clubHandle.put(Integer.valueOf(283), "SHK");
		clubHandle.put(Integer.valueOf(284), "TG");
		clubHandle.put(Integer.valueOf(285), "TG");
		clubHandle.put(Integer.valueOf(286), "FTC");
		clubHandle.put(Integer.valueOf(287), "EBS");
		clubHandle.put(Integer.valueOf(288), "FTC");
		clubHandle.put(Integer.valueOf(289), "WAT");
		clubHandle.put(Integer.valueOf(290), "VIT");
		clubHandle.put(Integer.valueOf(291), "RUB");
		clubHandle.put(Integer.valueOf(293), "AZ");
		clubHandle.put(Integer.valueOf(295), "GdB");
		clubHandle.put(Integer.valueOf(296), "SAM");
		clubHandle.put(Integer.valueOf(297), "GUI");
		clubHandle.put(Integer.valueOf(298), "STE");
		clubHandle.put(Integer.valueOf(299), "Z\u00c3\u0153R");
		clubHandle.put(Integer.valueOf(300), "FCS");
		clubHandle.put(Integer.valueOf(301), "SOU");
		clubHandle.put(Integer.valueOf(302), "FCK");
		clubHandle.put(Integer.valueOf(303), "CFB");
		clubHandle.put(Integer.valueOf(304), "WP");
		clubHandle.put(Integer.valueOf(305), "ZL");
		clubHandle.put(Integer.valueOf(306), "AFC");
		clubHandle.put(Integer.valueOf(307), "JAB");
		clubHandle.put(Integer.valueOf(308), "STU");
		clubHandle.put(Integer.valueOf(309), "AEK");
		clubHandle.put(Integer.valueOf(310), "HIKS");
		clubHandle.put(Integer.valueOf(311), "IBFK");
		clubHandle.put(Integer.valueOf(312), "TGM");
		clubHandle.put(Integer.valueOf(313), "SCRA");
		clubHandle.put(Integer.valueOf(314), "FK\u00c5\u00bd");
		clubHandle.put(Integer.valueOf(315), "BLA");
		clubHandle.put(Integer.valueOf(316), "WAT");
		clubHandle.put(Integer.valueOf(318), "CFC");
		clubHandle.put(Integer.valueOf(319), "BOC");
		clubHandle.put(Integer.valueOf(320), "FCL");
		clubHandle.put(Integer.valueOf(321), "JUV");
		clubHandle.put(Integer.valueOf(322), "RAY");
		clubHandle.put(Integer.valueOf(323), "DSC");
		clubHandle.put(Integer.valueOf(324), "SC");
		clubHandle.put(Integer.valueOf(325), "WAC");
		clubHandle.put(Integer.valueOf(326), "DIN");
		clubHandle.put(Integer.valueOf(327), "KAI");
		clubHandle.put(Integer.valueOf(328), "ABE");
		// Each escape counts as one char, so this handle has length 6, while "SVW07" has length 5.
		clubHandle.put(Integer.valueOf(329), "M\u00c5\u00a0K\u00c5\u00bd");
		clubHandle.put(Integer.valueOf(330), "WP");
		clubHandle.put(Integer.valueOf(331), "PAOK");
		clubHandle.put(Integer.valueOf(332), "FCST");
		clubHandle.put(Integer.valueOf(333), "RBK");
		clubHandle.put(Integer.valueOf(334), "DVSC");
		clubHandle.put(Integer.valueOf(335), "FCK");
		clubHandle.put(Integer.valueOf(336), "FCT");
		clubHandle.put(Integer.valueOf(337), "VAD");
		clubHandle.put(Integer.valueOf(338), "IFK");
		clubHandle.put(Integer.valueOf(340), "VOJ");
		clubHandle.put(Integer.valueOf(341), "FKK");
		clubHandle.put(Integer.valueOf(342), "LEG");
		clubHandle.put(Integer.valueOf(343), "CHA");
		clubHandle.put(Integer.valueOf(344), "ODD");
		clubHandle.put(Integer.valueOf(345), "IFE");
		clubHandle.put(Integer.valueOf(346), "QFK");
		clubHandle.put(Integer.valueOf(347), "AFC");
		clubHandle.put(Integer.valueOf(348), "AIK");
		clubHandle.put(Integer.valueOf(349), "WHU");
		clubHandle.put(Integer.valueOf(350), "AST");
		clubHandle.put(Integer.valueOf(351), "INT");
		clubHandle.put(Integer.valueOf(352), "RAB");
		clubHandle.put(Integer.valueOf(353), "TRA");
		clubHandle.put(Integer.valueOf(354), "BIF");
		clubHandle.put(Integer.valueOf(355), "OMO");
		clubHandle.put(Integer.valueOf(356), "HAJ");
		clubHandle.put(Integer.valueOf(357), "SIF");
		clubHandle.put(Integer.valueOf(358), "SB");
		clubHandle.put(Integer.valueOf(359), "EBS");
		clubHandle.put(Integer.valueOf(360), "WAC");
		clubHandle.put(Integer.valueOf(361), "BET");
		clubHandle.put(Integer.valueOf(362), "POZ");
		clubHandle.put(Integer.valueOf(363), "MIL");
		clubHandle.put(Integer.valueOf(364), "VID");
		clubHandle.put(Integer.valueOf(365), "PAO");
		clubHandle.put(Integer.valueOf(366), "FEN");
		clubHandle.put(Integer.valueOf(367), "SP");
		clubHandle.put(Integer.valueOf(368), "YB");
		clubHandle.put(Integer.valueOf(369), "FCSB");
		clubHandle.put(Integer.valueOf(370), "FCVP");
		clubHandle.put(Integer.valueOf(371), "RBS");
		clubHandle.put(Integer.valueOf(372), "FCM");
		clubHandle.put(Integer.valueOf(373), "MFK");
		clubHandle.put(Integer.valueOf(374), "HJK");
		clubHandle.put(Integer.valueOf(375), "FKQ");
		clubHandle.put(Integer.valueOf(376), "FCM");
	}
}
