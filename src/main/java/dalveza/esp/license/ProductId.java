/*
 * Pairs each licensed product with a fixed two-letter code, set by the constructor and read
 * through productIdCode().
 */
package dalveza.esp.license;

public enum ProductId 
{
	Unknown(""),
	FontServer("TP"), 
	FontServerLite("TL"), 
	FontServerEnterprise("TE"),
	FontServerCoreClient("TC"),
	SuitcaseClient("SC"), 


	
	SuitcaseFusion("SF"),
    PortfolioClient("PC"),

    
	PortfolioServer("PS"),
	PortfolioWebClient("PW"), 

	
	SqlConnectOracle("OR"),
	SqlConnectSqlServer("MS"),
	SqlConnectMySQL("MY"),

	ImagePro("PI"),

	FontServerLdap("TD"),
	FontServerSqlServer("TM"),
	FontServerPostgres("TG"),
	FontServerMySql("TY");
	
	ProductId(String c) {
		this.productIdCode = c;
	}

	/**
	 * @return the productIdCode
	 */
	public String productIdCode() {
		return productIdCode;
	}

	/**
	 * Assigned once per constant in the constructor; enum constants are shared, so nothing should
	 * reassign it.
	 */
	private String productIdCode;  
}
