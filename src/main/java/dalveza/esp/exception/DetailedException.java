package dalveza.esp.exception;

import javax.xml.soap.Detail;

/**
 * Implemented by exceptions that carry a SOAP fault detail.
 */
public interface DetailedException {

    Detail getDetail();

}
