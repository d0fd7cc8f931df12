package android_serialport_api.sample;

/**
 * One resident ID card as the module reads it: the text fields, the wlt photo block and the fingerprint data.
 */
public class IDCard {
	public boolean fpflag;
	public String name;
	public String sex;
	public String nation;
	public String birthday;
	public String address;
	public String idcardno;
	public String grantdept;
	public String userlifebegin;
	public String userlifeend;
	public String fp;
	public byte[] wlt;
	public byte[] fpdata;
	public int decodeResult;

	/**
	 * Index is the code minus 1, so code "01" gives "汉"; the order of the entries must not change.
	 */
	private static final String[] NATIONS = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
			"满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡",
			"纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
			"塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲",
			"门巴", "珞巴", "基诺" };

	/**
	 * Name of the ethnic group with the card's two-digit code, "01" to "56"; any other code is returned as it is.
	 */
	public String getNationName(String code) {
		try {
			// trim lets padded codes through, and parseInt reads leading zeros, so " 07" gives 7.
			int n = Integer.parseInt(code.trim());
			if (n >= 1 && n <= NATIONS.length)
				return NATIONS[n - 1];
		} catch (NumberFormatException e) {
		}
		// A non-numeric code or one out of range, such as "00" or "57", comes back unchanged.
		return code;
	}
}
