package object.p2pipcam.bean;

/**
 * A country of the country list, with the first pinyin letter it is grouped under.
 */
public class CountryBean {
	private String name;
	private String firstPinYin;

	public CountryBean(String name, String firstPinYin) {
		this.name = name;
		this.firstPinYin = firstPinYin;
	}

	public String getName() {
		return name;
	}

	public String getFirstPinYin() {
		return firstPinYin;
	}
}
