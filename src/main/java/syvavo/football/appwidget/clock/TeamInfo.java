/*
 * Looks up short text handles for clubs from a fixed table keyed by numeric club id, and
 * separately short names keyed by string id. The int table is filled once in a static initializer
 * when the class is first used, and nothing in this class changes it afterwards, so lookups only
 * read it. The two lookups use different key types and different maps, so an id valid for one says
 * nothing about the other.
 */
package syvavo.football.appwidget.clock;

import android.util.SparseArray;

import java.util.HashMap;

public class TeamInfo
{
	/**
	 * Looks the string id up in shortName and returns the stored value, or null when the id has no
	 * entry there.
	 */
	public static String getShortName(String clubId)
	{
		return shortName.get(clubId);
	}
	/**
	 * Kept apart from clubHandle: the keys here are strings, not the int ids used by
	 * getClubHandle.
	 */
	private static final HashMap<String, String> shortName = new HashMap<String, String>();
	
	/**
	 * SparseArray.get does a binary search over the sorted int keys and returns null for any id
	 * without an entry. For example, 73 gives "RBL", while 74 and 15 give null because no put uses
	 * those keys; 0 and negative ids also give null.
	 */
	public static String getClubHandle(int clubId)
	{
		// Callers must handle a null result, since the id range is sparse and unknown ids are not
		// mapped to a default handle.
		return clubHandle.get(clubId);
	}
	
	/**
	 * SparseArray maps primitive int keys without boxing them into Integer objects as a
	 * HashMap<Integer, String> would. The keys are not contiguous, so the table cannot be treated
	 * as an indexed array.
	 */
	private static final SparseArray<String> clubHandle = new SparseArray<String>();
	/**
	 * Runs once during class initialization, which the JVM finishes before any static method of
	 * the class executes. A put on a key that already exists replaces its value, so for any key
	 * the last put in this block decides the result.
	 */
	static
	{
		clubHandle.put(1, "HSV");
		clubHandle.put(2, "BVB");
		clubHandle.put(1, "HSV");
		clubHandle.put(2, "BVB");
		clubHandle.put(3, "BRE");
		clubHandle.put(4, "BMG");
		clubHandle.put(5, "HOF");
		clubHandle.put(6, "SCF");
		clubHandle.put(7, "M05");
		clubHandle.put(8, "FCA");
		clubHandle.put(9, "F95");
		clubHandle.put(10, "FCN");
		clubHandle.put(11, "SGF");
		clubHandle.put(12, "FCB");
		clubHandle.put(13, "FFM");
		clubHandle.put(14, "B04");
		clubHandle.put(16, "WOB");
		clubHandle.put(17, "H96");
		clubHandle.put(18, "S04");
		clubHandle.put(21, "BSC");
		clubHandle.put(22, "DSC");
		clubHandle.put(23, "SGD");
		clubHandle.put(26, "EBS");
		clubHandle.put(69, "OSN");
		clubHandle.put(70, "AUE");
		clubHandle.put(71, "HDH");
		clubHandle.put(72, "M60");
		clubHandle.put(73, "RBL");
		clubHandle.put(75, "FCI");
		clubHandle.put(76, "FCK");
		clubHandle.put(77, "FOR");
		clubHandle.put(78, "FCE");
		clubHandle.put(79, "BOC");
		clubHandle.put(80, "AAL");
		clubHandle.put(81, "TRI");
		clubHandle.put(82, "KOE");
		clubHandle.put(83, "KSC");
		clubHandle.put(84, "SAA");
		clubHandle.put(85, "D98");
		clubHandle.put(86, "WBR");
		clubHandle.put(87, "FSV");
		clubHandle.put(88, "BFC");
		clubHandle.put(89, "MST");
		clubHandle.put(90, "STP");
		clubHandle.put(91, "SVS");
		clubHandle.put(92, "MSV");
		clubHandle.put(93, "SCP");
		clubHandle.put(94, "REG");
		clubHandle.put(95, "FCU");
		clubHandle.put(96, "SFB");
		clubHandle.put(97, "SAV");
		clubHandle.put(98, "NEC");
		clubHandle.put(99, "LPS");
		clubHandle.put(100, "NST");
		clubHandle.put(101, "MAG");
		clubHandle.put(102, "SWH");
		clubHandle.put(103, "BAH");
		clubHandle.put(104, "ROS");
		clubHandle.put(105, "PFH");
		clubHandle.put(106, "VIH");
		clubHandle.put(107, "SVJ");
		clubHandle.put(108, "RAT");
		clubHandle.put(109, "NM\u00c3\u0153");
		clubHandle.put(110, "FVI");
		clubHandle.put(111, "FCN");
		clubHandle.put(112, "REH");
		// Handles are not unique: "SC" is stored for keys 134, 181, 267, 269 and 324, so a handle
		// cannot be mapped back to a single club id.
		clubHandle.put(134, "SC");
		clubHandle.put(135, "HRO");
		clubHandle.put(137, "SVWE");
		clubHandle.put(138, "SVWA");
		clubHandle.put(139, "SVU");
		clubHandle.put(140, "KIE");
		clubHandle.put(141, "HFC");
		clubHandle.put(142, "ERF");
		clubHandle.put(144, "STU");
		clubHandle.put(145, "ELV");
		clubHandle.put(150, "FCN");
		clubHandle.put(151, "AAA");
		clubHandle.put(152, "BSV");
		clubHandle.put(154, "HOM");
		clubHandle.put(155, "FCAW");
		clubHandle.put(156, "CZJ");
		clubHandle.put(159, "OFK");
		clubHandle.put(160, "V89B");
		clubHandle.put(161, "VK");
		clubHandle.put(162, "WBK");
		clubHandle.put(163, "FTB");
		// Handle length varies, from two characters such as "SC" to five such as "FSVOR", so
		// display code cannot assume a fixed width.
		clubHandle.put(164, "FSVOR");
		clubHandle.put(168, "SG94");
		clubHandle.put(169, "UNT");
		clubHandle.put(172, "USCP");
		clubHandle.put(173, "SFS");
		clubHandle.put(174, "SVW");
		clubHandle.put(175, "SVAW");
		clubHandle.put(176, "VFB");
		// "BVB" is also stored for keys 2, 199, 210 and 258, another case where several ids share
		// one handle.
		clubHandle.put(177, "BVB");
		clubHandle.put(178, "HSV");
		clubHandle.put(179, "REH");
		clubHandle.put(181, "SC");
		clubHandle.put(182, "UH");
		clubHandle.put(183, "TEST");
		clubHandle.put(184, "AJAX");
		clubHandle.put(185, "ARS");
		clubHandle.put(186, "LIV");
		clubHandle.put(187, "FCO");
		clubHandle.put(188, "HK");
		clubHandle.put(189, "M\u00c3\ufffdL");
		clubHandle.put(190, "MCI");
		clubHandle.put(191, "OM");
		clubHandle.put(192, "NAP");
		clubHandle.put(193, "REA");
		clubHandle.put(194, "RWE");
		clubHandle.put(195, "SHA");
		clubHandle.put(196, "STA");
		clubHandle.put(197, "SVW07");
		clubHandle.put(198, "ZEN");
		clubHandle.put(199, "BVB");
		clubHandle.put(200, "FCN");
		clubHandle.put(201, "FCB");
		clubHandle.put(202, "STP");
		clubHandle.put(203, "NAP");
		clubHandle.put(204, "HSV");
		clubHandle.put(205, "S04");
		clubHandle.put(206, "FCK");
		clubHandle.put(207, "LIV");
		clubHandle.put(208, "AAL");
		clubHandle.put(209, "ZEN");
		clubHandle.put(210, "BVB");
		clubHandle.put(211, "SVW07");
		clubHandle.put(212, "ROM");
		clubHandle.put(213, "BAR");
		clubHandle.put(214, "ATL");
		clubHandle.put(215, "CHE");
		clubHandle.put(216, "SLB");
		clubHandle.put(217, "FCP");
		clubHandle.put(218, "PSG");
		clubHandle.put(219, "BAS");
		clubHandle.put(220, "JUV");
		clubHandle.put(221, "CSK");
		clubHandle.put(222, "OLY");
		clubHandle.put(223, "GS");
		clubHandle.put(224, "SCP");
		clubHandle.put(225, "ATH");
		clubHandle.put(226, "ASM");
		clubHandle.put(227, "RSCA");
		clubHandle.put(228, "LUD");
		clubHandle.put(229, "APOEL");
		clubHandle.put(230, "BATE");
		clubHandle.put(231, "MAR");
		clubHandle.put(232, "MFF");
		clubHandle.put(234, "RBS");
		clubHandle.put(235, "FCK");
		clubHandle.put(239, "FCN");
		clubHandle.put(240, "BSC");
		clubHandle.put(242, "SCV");
		clubHandle.put(243, "RWO");
		clubHandle.put(244, "FCK");
		clubHandle.put(86, "WBR");
		clubHandle.put(246, "SFL");
		clubHandle.put(247, "HEN");
		clubHandle.put(248, "KFC");
		clubHandle.put(249, "SGW");
		clubHandle.put(250, "SVR");
		clubHandle.put(253, "BSC");
		clubHandle.put(258, "BVB");
		clubHandle.put(260, "RHE");
		clubHandle.put(261, "RHE");
		clubHandle.put(262, "KAWA");
		clubHandle.put(263, "KAWA");
		clubHandle.put(264, "JDT");
		clubHandle.put(265, "JDT");
		clubHandle.put(267, "SC");
		clubHandle.put(268, "EBS");
		clubHandle.put(269, "SC");
		clubHandle.put(270, "ATL");
		clubHandle.put(271, "KAWA");
		clubHandle.put(272, "FCK");
		clubHandle.put(273, "KOE");
		clubHandle.put(274, "HOF");
		clubHandle.put(275, "PIR");
		clubHandle.put(276, "SAL");
		clubHandle.put(277, "L\u00c3\u0153B");
		clubHandle.put(278, "SVM");
		clubHandle.put(279, "SSVR");
		clubHandle.put(280, "ERN");
		clubHandle.put(281, "BU");
		clubHandle.put(282, "ABE");
		clubHandle.put(283, "SHK");
		clubHandle.put(284, "TG");
		clubHandle.put(285, "TG");
		clubHandle.put(286, "FTC");
		clubHandle.put(287, "EBS");
		clubHandle.put(288, "FTC");
		clubHandle.put(289, "WAT");
		clubHandle.put(290, "VIT");
		clubHandle.put(291, "RUB");
		clubHandle.put(293, "AZ");
		clubHandle.put(295, "GdB");
		clubHandle.put(296, "SAM");
		clubHandle.put(297, "GUI");
		clubHandle.put(298, "STE");
		clubHandle.put(299, "Z\u00c3\u0153R");
		clubHandle.put(300, "FCS");
		clubHandle.put(301, "SOU");
		clubHandle.put(302, "FCK");
		clubHandle.put(303, "CFB");
		clubHandle.put(304, "WP");
		clubHandle.put(305, "ZL");
		clubHandle.put(306, "AFC");
		clubHandle.put(307, "JAB");
		clubHandle.put(308, "STU");
		clubHandle.put(309, "AEK");
		clubHandle.put(310, "HIKS");
		clubHandle.put(311, "IBFK");
		clubHandle.put(312, "TGM");
		clubHandle.put(313, "SCRA");
		clubHandle.put(314, "FK\u00c5\u00bd");
		clubHandle.put(315, "BLA");
		clubHandle.put(316, "WAT");
		clubHandle.put(318, "CFC");
		clubHandle.put(319, "BOC");
		clubHandle.put(320, "FCL");
		clubHandle.put(321, "JUV");
		clubHandle.put(322, "RAY");
		clubHandle.put(323, "DSC");
		clubHandle.put(324, "SC");
		clubHandle.put(325, "WAC");
		clubHandle.put(326, "DIN");
		clubHandle.put(327, "KAI");
		clubHandle.put(328, "ABE");
		clubHandle.put(329, "M\u00c5\u00a0K\u00c5\u00bd");
		clubHandle.put(330, "WP");
		clubHandle.put(331, "PAOK");
		clubHandle.put(332, "FCST");
		clubHandle.put(333, "RBK");
		clubHandle.put(334, "DVSC");
		clubHandle.put(335, "FCK");
		clubHandle.put(336, "FCT");
		clubHandle.put(337, "VAD");
		clubHandle.put(338, "IFK");
		clubHandle.put(340, "VOJ");
		clubHandle.put(341, "FKK");
		clubHandle.put(342, "LEG");
		clubHandle.put(343, "CHA");
		clubHandle.put(344, "ODD");
		clubHandle.put(345, "IFE");
		clubHandle.put(346, "QFK");
		clubHandle.put(347, "AFC");
		clubHandle.put(348, "AIK");
		clubHandle.put(349, "WHU");
		clubHandle.put(350, "AST");
		clubHandle.put(351, "INT");
		clubHandle.put(352, "RAB");
		clubHandle.put(353, "TRA");
		clubHandle.put(354, "BIF");
		clubHandle.put(355, "OMO");
		clubHandle.put(356, "HAJ");
		clubHandle.put(357, "SIF");
		clubHandle.put(358, "SB");
		clubHandle.put(359, "EBS");
		clubHandle.put(360, "WAC");
		clubHandle.put(361, "BET");
		clubHandle.put(362, "POZ");
		clubHandle.put(363, "MIL");
		clubHandle.put(364, "VID");
		clubHandle.put(365, "PAO");
		clubHandle.put(366, "FEN");
		clubHandle.put(367, "SP");
		clubHandle.put(368, "YB");
		clubHandle.put(369, "FCSB");
		clubHandle.put(370, "FCVP");
		clubHandle.put(371, "RBS");
		clubHandle.put(372, "FCM");
		clubHandle.put(373, "MFK");
		clubHandle.put(374, "HJK");
		clubHandle.put(375, "FKQ");
		// Highest key in the table is 376; any larger id returns null from getClubHandle.
		clubHandle.put(376, "FCM");
	}
}
