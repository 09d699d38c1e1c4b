package welroren.secsignerext;

/**
 * Describes an operation of a SOAP service: its name, its parameters and the
 * type of its result, from which the WSDL and the messages are built.
 */
public class OperationDescriptor {

	private String operationName;

	private TypedName[] parameters;

	private Class resultType;

	/** Construct an operation descriptor.
	 * 
	 * @param operationName the name of the operation, e.g. sign.
	 * @param parameters the parameters, each with its type.
	 * @param resultType the type of the result.
	 */
	public OperationDescriptor(String operationName, TypedName[] parameters, Class resultType) {
		this.operationName = operationName;
		this.parameters = parameters;
		this.resultType = resultType;
	}

	public String getOperationName() {
		return operationName;
	}

	public TypedName[] getParameters() {
		return parameters;
	}

	public Class getResultType() {
		return resultType;
	}

	/** @return the name the WSDL types and messages of the operation start with: its name capitalized, e.g. Sign */
	public String getTypeName() {
		return Character.toUpperCase(operationName.charAt(0)) + operationName.substring(1);
	}
}
