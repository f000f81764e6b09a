/*
 * JUnit 3 tests for serial number parsing under the three Toolbox4Implementation modes. Each
 * fixture pairs a serial string with the seat count, version, product name and platform name it
 * should parse to. parseSerialNumber builds a License in a given mode, turns it back into a
 * fixture and compares the two field by field through equals. Further tests check that changing
 * only the product prefix makes a serial invalid and that a list of unusual serials parses with
 * the single-argument SerialNumber constructor.
 */
package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

import junit.framework.TestCase;

public class SerialNumberTest extends TestCase
{	
	/**
	 * Expected fields in order: serial, seat count, version as an int, ProductId constant name and
	 * Platform constant name.
	 */
	TestLicenseStructure t1 = new TestLicenseStructure("TPXE-010E-BQTR-UCIW-RTAJ-BJBT", 50, 10, "FontServer", "Crossplatform");
	TestLicenseStructure t2 = new TestLicenseStructure("TLXE-010E-BTQB-ERDA-NETY-ZJFL", 10, 10, "FontServerLite", "Crossplatform");
	TestLicenseStructure t3 = new TestLicenseStructure("TPXI-010E-ANCB-YBOQ-WTIL-RFRW", 300, 10, "FontServer", "Crossplatform");

	TestLicenseStructure dbSql1 = new TestLicenseStructure("TMXF-010E-BCOB-NRVA-EASP-CFPW", 1, 10, "FontServerSqlServer", "Crossplatform");
	TestLicenseStructure dbSql2 = new TestLicenseStructure("TMXE-010E-ATDB-XBPR-CSZI-RDAF", 1, 10, "FontServerSqlServer", "Crossplatform");

	TestLicenseStructure ldap1 = new TestLicenseStructure("TPXE-010E-BLJB-YBRA-UAWN-CUCT", 1, 10, "FontServerLdap", "Crossplatform");
	TestLicenseStructure ldap2 = new TestLicenseStructure("TPXF-010E-BMHB-KXRA-UAMI-IFCS", 1, 10, "FontServerLdap", "Crossplatform");	

	/**
	 * Demo serials expect a Demo30Day, Demo60Day or Demo90Day platform in place of a real
	 * platform.
	 */
	TestLicenseStructure demo1 = new TestLicenseStructure("TPAE-010E-ADBB-SBMH-ISHG-RREP", 100, 10, "FontServer", "Demo30Day");
	TestLicenseStructure demo2 = new TestLicenseStructure("TLAE-010E-BHIB-HMRA-SEGN-GXZR", 10, 10, "FontServerLite", "Demo30Day");
	TestLicenseStructure demo3 = new TestLicenseStructure("TPBE-010E-BBHB-LERA-SEGD-IVIN", 100, 10, "FontServer", "Demo60Day");
	TestLicenseStructure demo4 = new TestLicenseStructure("TLBE-010E-AJAB-YBXF-ZSMU-RYEG", 10, 10, "FontServerLite", "Demo60Day");
	TestLicenseStructure demo5 = new TestLicenseStructure("TPCE-010E-BDPB-KRYA-AESB-INAG", 100, 10, "FontServer", "Demo90Day");
	TestLicenseStructure demo6 = new TestLicenseStructure("TPCE-010E-BDPB-NRYA-AESX-IDAH", 100, 10, "FontServer", "Demo90Day");
	TestLicenseStructure demo7 = new TestLicenseStructure("TPCE-010E-BOJB-QYRA-SEAP-ERIA", 100, 10, "FontServer", "Demo90Day");
	TestLicenseStructure demo8 = new TestLicenseStructure("TPCE-010E-BUPB-QRYA-AESW-ICAI", 100, 10, "FontServer", "Demo90Day");
	TestLicenseStructure demo9 = new TestLicenseStructure("TPCE-010E-BZPB-FRYA-AESZ-IRAF", 100, 10, "FontServer", "Demo90Day");
	
	/**
	 * Run under eOnyx; each entry must yield exactly its expected fields.
	 */
	TestLicenseStructure[] testLicenseStructuresOnyx = {
			demo1,demo2,demo3,demo4,demo5,demo6,demo7,demo8,demo9, dbSql1, dbSql2, 
			t1, t2, t3 
		};
	
	
	// Serial numbers in the older syntax, parsed with the original spec implementation.
    TestLicenseStructure pswe090f = new TestLicenseStructure("PSWE-090F-ADKA-VVAA-ZCRM-DQRA", 50 , 90, "PortfolioServer", "Windows");
    /**
     * The older-syntax fixtures expect version 90, against 10 for the Onyx fixtures.
     */
    TestLicenseStructure pime090f = new TestLicenseStructure("PIME-090F-AGTD-KADZ-AZAO-AJBL", 3 , 90, "ImagePro", "Macintosh");
    TestLicenseStructure psae090f = new TestLicenseStructure("PSAE-090F-AAZR-XCDX-AZAV-ASVV", 50 , 90, "PortfolioServer", "Demo30Day");

    TestLicenseStructure orbe090f = new TestLicenseStructure("ORBE-090F-APUC-PADF-AZAE-AWIJ", 1 , 90, "SqlConnectOracle", "Demo60Day");
    TestLicenseStructure pwcj090f = new TestLicenseStructure("PWCJ-090F-AVFA-LAOD-POZH-AUZJ", 654 , 90, "PortfolioWebClient", "Demo90Day");
    TestLicenseStructure msxg090f = new TestLicenseStructure("MSXG-090F-AMPA-PAMA-RAZC-CTDD", 1 , 90, "SqlConnectSqlServer", "Crossplatform");

    
	/**
	 * Run under eOriginalSpec.
	 */
	TestLicenseStructure[] testLicenseStructuresOriginalSpec = {
			pswe090f, pime090f, psae090f, orbe090f, pwcj090f, msxg090f
	};
	
	/**
	 * One fixture from each syntax, both run under eEither, so that mode must accept both
	 * syntaxes.
	 */
	TestLicenseStructure[] testLicenseStructuresBoth = {
			t1, pswe090f
	};
	
	protected void parseSerialNumber(TestLicenseStructure testLicenseStructure, SerialNumber.Toolbox4Implementation tb4impl)
	{
		try {
			// Any SerialNumberException from this parse is caught below and reported as a failure
			// naming the serial.
			License actualLicense = new License(testLicenseStructure.sn, tb4impl);
			TestLicenseStructure licenseStructure = new TestLicenseStructure(actualLicense);
			// All five fields must match, including the serial string echoed back by
			// getSerialNumber.
			if (!testLicenseStructure.equals(licenseStructure)) {
				fail("Expected the following license structures to be identical: " + licenseStructure + " " + testLicenseStructure);
			}
			
		} catch (SerialNumberException e) {
			e.printStackTrace();
			fail("Failed to parse serial number: " + testLicenseStructure.sn);
		}		
	}

	public void testParseSerialNumber() {	
		for (TestLicenseStructure testLicenseStructure : testLicenseStructuresOnyx) {
			parseSerialNumber(testLicenseStructure, SerialNumber.Toolbox4Implementation.eOnyx);
		}
		
		for (TestLicenseStructure testLicenseStructure : testLicenseStructuresOriginalSpec) {
			parseSerialNumber(testLicenseStructure, SerialNumber.Toolbox4Implementation.eOriginalSpec);
		}

		
		for (TestLicenseStructure testLicenseStructure : testLicenseStructuresBoth) {
			parseSerialNumber(testLicenseStructure, SerialNumber.Toolbox4Implementation.eEither);
		}
	}
	
	// Changing only the product ID must invalidate the serial number
	public void testSerialNumberChecksum() {
		String proPrefix = "TP";  // FontServer
		String litePrefix = "TL"; // FontServerLite
		
		// Shared tail; the two serials below differ only in their leading product prefix.
		String serialNumberSuffix = "XE-010E-BQTR-UCIW-RTAJ-BJBT";
		
		SerialNumber sn = null;
		
		try {
			// With the pro prefix this is the serial of fixture t1, so it must parse.
			sn = new SerialNumber(proPrefix + serialNumberSuffix);
		} catch (SerialNumberException e) {
			fail("Failed to parse serial number " + e);
		}
		
		try {
			// With the lite prefix the same tail must be rejected; reaching fail means the product
			// code does not affect validation.
			sn = new SerialNumber(litePrefix + serialNumberSuffix);
			fail("Incorrectly successfully parsed bad serial");
		} catch (SerialNumberException e) {
		}
	}

	/**
	 * Plain holder of expected or actual parse results, built either from literal values or from a
	 * parsed License.
	 */
	public class TestLicenseStructure {
		public String sn;
		public int numSeats;
		public int version;
		public String productID;
		public String platform;
		
		public TestLicenseStructure(String sn, int numSeats, int version, String productID, String platform) {
			this.sn = sn;
			this.numSeats = numSeats;
			this.version = version;
			this.productID = productID;
			this.platform = platform;
		}
		
		public TestLicenseStructure(License license) {
			this.sn = license.getSerialNumber();
			this.numSeats = license.getNumSeats();
			// getVersion yields text, converted here so it compares with the int fixture version;
			// non-numeric text throws NumberFormatException, which parseSerialNumber does not
			// catch.
			this.version = Integer.parseInt(license.getVersion());
			// Enum names are compared, so the expected strings must match constant names exactly,
			// for example FontServerLite or Demo30Day.
			this.productID = license.getProductId().name();
			this.platform = license.getPlatform().name();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Combines every field that equals compares, each step multiplying by 31 and counting
			// a null field as 0, so equal fixtures get equal hashes.
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + numSeats;
			result = PRIME * result
					+ ((platform == null) ? 0 : platform.hashCode());
			result = PRIME * result
					+ ((productID == null) ? 0 : productID.hashCode());
			result = PRIME * result + ((sn == null) ? 0 : sn.hashCode());
			result = PRIME * result + version;
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires an exact class match, so an instance of a subclass never equals a
			// TestLicenseStructure.
			if (getClass() != obj.getClass())
				return false;
			final TestLicenseStructure other = (TestLicenseStructure) obj;
			if (numSeats != other.numSeats)
				return false;
			if (platform == null) {
				if (other.platform != null)
					return false;
			} else if (!platform.equals(other.platform))
				return false;
			if (productID == null) {
				if (other.productID != null)
					return false;
			} else if (!productID.equals(other.productID))
				return false;
			if (sn == null) {
				if (other.sn != null)
					return false;
			} else if (!sn.equals(other.sn))
				return false;
			if (version != other.version)
				return false;
			return true;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Space-separated fields, used in failure messages to show the expected and actual
			// structures side by side.
			return this.sn + " " + this.numSeats + " " + this.version + " " + this.productID + " " + this.platform;
		}
	}
	
	// Serial numbers that must parse without error
	public void testWonkySN() {
		// Serials that must construct without SerialNumberException through the single-argument
		// constructor.
		String[] problemSNs = {"TDXI-010E-BEYC-CAKK-RSAP-BHZA", "TLCE-010E-ACAB-VBGK-ZSCG-RZEZ", "TLCE-010E-APAB-PBGJ-ZSCJ-RMEZ",
				"TLCI-010E-AGEB-NBAP-ZSSF-RFEZ", "TLXG-010F-APGB-CBGG-ZSUX-RYEY", "TPCG-010E-BDMB-WRZA-WOSX-NPSS", 
				"TPCG-010E-BIPB-HRZA-WCSP-PNSU", "TPCG-010E-BRPB-ZRZE-WYSI-IKST", "TPCG-010E-BWMB-CRZA-WASV-VPSR" };	
		
		for (String problemSN : problemSNs) {
			try {
				// Only construction is checked; the parsed fields are not compared with anything.
				new SerialNumber(problemSN);
			} catch (SerialNumberException e) {
				e.printStackTrace();
				fail();
			}
		}
	}
}
