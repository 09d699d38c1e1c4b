/*
 * Serves the SecSigner SOAP interface over a single HTTP exchange. handle reads the request,
 * answers method code 1 with a generated WSDL, and passes every other request body to
 * processSoapRequest. processSoapRequest parses the SOAP envelope, reads the parameters of a sign
 * or verify call, calls the SecSigner backend and writes a complete HTTP response. That response
 * comes from buildHttpResponse, which wraps either a result marshalled by buildSoapEnvelope or a
 * SOAP fault. The two OperationDescriptor fields drive the WSDL built by writeWsdl and
 * buildComplexType, and they name the elements of marshalled results. Raw request and response
 * bytes can be copied to debug files.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.TreeSet;

import welroren.secsigner.soap.SecSignerSoapResult;
import welroren.secsigner.soap.SignResult;
import welroren.secsigner.soap.VerifyResult;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SecSignerVerifyResult;
import welroren.secsignersigg.SignatureRecord;

/** Writes a web service definition of SecSigner to a client and processes
 *  method calls from the SOAP client.
 *
 */
public class SoapRequestHandler {


    /**
     * Describes the sign call for the WSDL: the parameter names and types become the request
     * complex type, and SignResult becomes the result type. processSoapRequest reads the same
     * child elements by literal names. If a name is renamed here and not there, the WSDL
     * advertises an element that the parser never reads.
     */
    private OperationDescriptor signOperation =
    new OperationDescriptor(
        "sign",
        new TypedName[] {
            new TypedName(SignatureRecord[].class, "SignatureRecord"),
            new TypedName(byte[][]       .class, "CipherCert"),
            new TypedName(byte[]         .class, "SignatureKey"),
            new TypedName(byte[]         .class, "SignatureCert"),
            new TypedName(byte[][]       .class, "AttributeCert"),
            new TypedName(Boolean        .class, "Modal"),
            new TypedName(Boolean        .class, "AlwaysOnTop")
        },
        SignResult.class
    );


    /**
     * Describes the verify call in the same way as signOperation. The five parameter names must
     * match the literals looked up in the verify branch of processSoapRequest, and VerifyResult is
     * the advertised result type.
     */
    private OperationDescriptor verifyOperation =
    new OperationDescriptor(
        "verify",
        new TypedName[] {
            new TypedName(SignatureRecord[].class, "SignatureRecord"),
            new TypedName(byte[][]       .class,  "ExternSignersCertsDer"),
            new TypedName(Boolean        .class,  "AllowSig"),
            new TypedName(Boolean        .class,  "OfferFileOpenDlg"),
            new TypedName(Boolean        .class,  "OcspMandatory")
        },
        VerifyResult.class
    );


   /** Verbosity (debug) */
    private boolean verbose = false;

   /** Constructor.
    *
    * @param verbose    verbosity (debug)
    */
    public SoapRequestHandler(boolean verbose) {
        // The flag is read only in buildComplexType, where it adds one debug line for each WSDL
        // parameter.
        this.verbose = verbose;
    }


   /** Handles a SOAP request.
    *
    *  @param  in      HTTP request InputStream (request part already read)
    *  @param  out     HTTP results OutputStream to the client
    *  @param  wsdlUrl URL of webservice WSDL of SecSigner
    *  @param  copyIn  copy received data into this file; maybe null
    *  @param  copyOut copy sent data into this file; maybe null
    *  @param  signer  instance of SecSigner backend (signer in acting)
    *
    *  @throws IOException on I/O errors
    *
    *  @throws SignerStatusException on failure.
    */
    public void handle(
        InputStream   in,
        OutputStream  out,
        String        wsdlUrl,
        File          copyIn,
        File          copyOut,
        SecSigner    signer)
        throws IOException, SignerStatusException
    {
        // The request line and headers are taken from in here. The body stays in the same stream
        // and is read later by readBody, so this object must exist before the body is read.
        HttpRequest httpRequest =
            new HttpRequest(in, false);


      // write raw HTTP header+body into debug file (if existing)

        if (null != copyIn) {
            // For a GET-style request the debug file holds only what getRawRequest returns. For a
            // SOAP call the body is appended to it further down, so the file holds header and body
            // in the order received.
            FileAndUrlIo.writeFile(copyIn, httpRequest.getRawRequest());
        }

        Log.info("HTTP request URL " + httpRequest.getPath());


      // HTTP GET should return the WSDL

        if (httpRequest.getMethod() == 1) {

            // Every method code other than 1 takes the else branch and is treated as a SOAP call,
            // whatever the method.
            writeWsdl(
                out,
                wsdlUrl);
        }
        else {

           // HTTP POST should contain a SOAP request

            ByteArrayOutputStream bufOut =
                new ByteArrayOutputStream();

            // Reads the body from the same stream that HttpRequest already advanced past the
            // headers, so it must run after the constructor above.
            httpRequest.readBody(
                in,
                bufOut);

            // The whole body is buffered in memory, because the XML parser in processSoapRequest
            // takes a byte array and not a stream.
            byte[] body = bufOut.toByteArray();


          // write raw HTTP header+body into debug file (if existing)

            if (null != copyIn) {
                // Appends to the file written from getRawRequest above, so the debug copy ends
                // with the body.
                FileAndUrlIo.appendFile(copyIn, body);
            }


          // process request

            processSoapRequest(
                body,
                httpRequest.getEncoding(),
                out,
                copyOut,
                signer
            );
        }
    }


   /** Builds an HTTP response with a body containing a SOAP response.
    *
    *  @param operation operation descriptor of the operation of this serialized result object
    *  @param result    result object of the SOAP method
    *  @param faultcode maybe 0 for no SOAP fault
    *  @param faultstring maybe null for no SOAP fault
    *
    *  @return the bytes of a complete HTTP response.
    *
    *  @throws UnsupportedEncodingException
    *  @throws SignerStatusException        on any internal error
    */
    private final byte[] buildHttpResponse(
        OperationDescriptor operation,
        SecSignerSoapResult result,
        int    faultcode,
        String faultstring)
        throws UnsupportedEncodingException, SignerStatusException {


      // build an SOAP envelope

        boolean generateFault =
            null != faultstring;

        // Exactly one of two envelopes is built. A non-null faultstring selects a SOAP fault;
        // otherwise result is marshalled, and faultcode is ignored.
        byte[] envelope;

        // The third argument of the fault envelope is always null here, so faults carry only a
        // code and a message. processSoapRequest passes -1 as the code unless the exception is a
        // SecSignerException with its own status.
        if (generateFault) {
            envelope =
                WsdlBuilder.buildFaultEnvelope(
                    faultcode,
                    faultstring,
                    null
                );
        }
        else {
            // This branch needs a non-null result: buildSoapEnvelope throws SignerStatusException
            // for null, so a null result with a null faultstring fails instead of producing a
            // response.
            envelope =
                buildSoapEnvelope(
                    operation,
                    result
                );
        }


        int bodyLength;
        byte[] body;

        // A null envelope gives a header-only response with Content-Length 0, and the body copy
        // further down is skipped.
        if (envelope == null) {
            bodyLength = 0;
            body = null;
        }
        else {
              // flatten response XML

                // add XML declaration
              byte[] intro =
                  "<?xml version=\"1.0\" encoding=\"utf-8\"?>".getBytes("UTF-8");

              // add our XML declaration in front
              body =
                  new byte[envelope.length + intro.length];

              // The declaration is 38 ASCII bytes, so an envelope of 500 bytes gives a body of 538
              // bytes. No line break separates the declaration from the envelope.
              System.arraycopy(intro, 0, body, 0, intro.length);

              System.arraycopy(envelope, 0, body, intro.length, envelope.length);

              bodyLength = body.length;
        }


      // write HTTP response headers

        StringBuffer restext =
            new StringBuffer();

        // A fault response gets status 500 and a normal result gets 200. The choice follows only
        // from faultstring being non-null.
        restext.append("HTTP/1.1 " + (generateFault ? "500 Internal Server Error" : "200 OK") + "\r\n");
        restext.append("Server: SecSigner/" + Version.getVersion() + "\r\n");
        restext.append("Content-Type: text/xml;charset=utf-8\r\n");
        // bodyLength counts UTF-8 bytes, not characters, so the header stays correct when the
        // envelope holds non-ASCII text.
        restext.append("Content-Length: " + bodyLength + "\r\n");
        restext.append("Connection: close\r\n\r\n");

        byte[] header = restext.toString().getBytes("UTF-8");


       // return the complete HTTP response
            
        byte[] res =
            new byte[header.length + bodyLength];

        // Header and body go into one array so that the caller can send the response with a single
        // write.
        System.arraycopy(header, 0, res, 0, header.length);

        if (body != null)
        {
           System.arraycopy(body, 0, res, header.length, bodyLength);
        }
        
        return res;
    }


   /** Builds the bytecode of an XML SOAP envelope and body.
    *
    *  @param operation operation descriptor of the operation of this serialized result object
    *  @param result    result object of the SOAP method
    *
    *  @return the bytes of a complete XML SOAP envelope.
    *
    *  @throws SignerStatusException
    */
    private final byte[] buildSoapEnvelope(
        OperationDescriptor operation,
        SecSignerSoapResult result)
        throws SignerStatusException
    {
        // A null result is refused here, so fault responses must go through the fault branch of
        // buildHttpResponse and never reach this method.
        if (null == result) {
            throw new SignerStatusException(
                "No SignatureRecord" + "s to return to client.");
        }


      // marshal object into XML format
        
       // the envelope

        XmlElement envelope =
            new XmlElement(
                "soap",
                "Envelope"
            );

        // The envelope declares the soap, xsi and xsd prefixes, so elements created anywhere below
        // it can use these prefixes without their own declarations.
        envelope.declareNamespace(
            "soap",
            "http://schemas.xmlsoap.org/soap/envelope/"
        );

        envelope.declareNamespace(
            "xsi",
            "http://www.w3.org/2001/XMLSchema-instance"
        );

        envelope.declareNamespace(
            "xsd",
            "http://www.w3.org/2001/XMLSchema"
        );

        // The empty prefix makes the service namespace the default. By XML namespace rules, the
        // unprefixed result elements created below then belong to it.
        envelope.declareNamespace(
            "",
            "http://welroren.de/ws/SecPKI/"
        );


       // add the SOAP body

        XmlElement body = new XmlElement(
            "soap",
            "Body"
        );

        // The body is attached before it is filled. Children added to it later still end up in the
        // serialized envelope, because serialization happens only at the end.
        envelope.addElement(body);


      // get the `result` part of the response

        XmlElement resultElement =
        XmlBinder.marshal(
            result.getClass(),
            result,
            operation.getTypeName() + "Res"
        );

        // The marshalled typeName+"Res" element is wrapped in typeName+"Result". This matches the
        // element pair that writeWsdl declares for each operation's output message.
        XmlElement resultResElement =
            new XmlElement(null, operation.getTypeName() + "Result");

        resultResElement.addElement(resultElement);

        body.addElement(resultResElement);
        
    
      // get result as string

        try {
            // Any failure while serializing or encoding is logged and turned into
            // SignerStatusException. In processSoapRequest this happens inside the try around the
            // backend call, so it becomes a SOAP fault response.
            return envelope.toXmlString().getBytes("UTF-8");
        }
        catch (Exception ex) {
            Log.error(ex);
            throw new SignerStatusException(
                "Could not encode response SOAP envelope: "
                + ex
            );
        }
    }


   /** Writes a webservice definition  (WSDL) of the SecSigner
    *  web service.
    *
    *  @param  out   stream to which the HTTP response with the WSDL is written
    *  @param  wsdlUrl URL of webservice WSDL of SecSigner
    *
    *  @throws  UnsupportedEncodingException if UTF-8 is not supported
    *  @throws  IOException                  on I/O errors
    *  @throws  SignerStatusException        on internal errors
    */
    private final void writeWsdl (
        OutputStream out,
        String  wsdlUrl)
        throws UnsupportedEncodingException, IOException, SignerStatusException
    {
        // The order of this array sets the order of schema types, binding operations, port type
        // operations and messages in the generated WSDL.
        OperationDescriptor[] ops = {
            signOperation,
            verifyOperation
        };


        Log.debug("Returning a web service definition of SecSigner to the client.");


        XmlElement definitions =
            new XmlElement("wsdl", "definitions");


        // The target namespace and the tns prefix use the same URI as the default namespace of
        // SOAP responses, so tns: references resolve to the types declared in the schema below.
        definitions.setAttribute("targetNamespace", "http://welroren.de/ws/SecPKI/");
        definitions.setAttribute("xmlns:tns",       "http://welroren.de/ws/SecPKI/");
        
        definitions.setAttribute("xmlns:wsdl",   "http://schemas.xmlsoap.org/wsdl/");
        definitions.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/wsdl/soap/");
        definitions.setAttribute("xmlns:xsd",     "http://www.w3.org/2001/XMLSchema");


        // The service, its port and its address are built first but appended to definitions only
        // at the end. This keeps them after the types, messages, port type and binding in the
        // output.
        XmlElement service =
            new XmlElement("wsdl", "service");
        service.setAttribute("name", "SecSigner");

        XmlElement port =
            new XmlElement("wsdl", "port");
        port.setAttribute("name", "SecSignerSoap");
        port.setAttribute("binding", "tns:SecSignerSoapBinding");
        service.addElement(port);
        
        XmlElement address =
            new XmlElement("soapenv", "address");
        // The endpoint address is the caller's wsdlUrl as given, so clients post SOAP calls back
        // to the same URL they fetched the WSDL from.
        address.setAttribute("location", wsdlUrl);
        port.addElement(address);


        /** XML types */
        
        XmlElement types =
            new XmlElement("wsdl", "types");
        definitions.addElement(types);

        XmlElement schema =
            new XmlElement("xsd", "schema");
        
        // One set is shared by every builder call for this WSDL. Type names recorded while
        // describing sign are therefore already known while describing verify.
        TreeSet<String> knownTypeNames =
            new TreeSet<String>();

        XmlElement opElement, aElement;
        XmlElement complexTypeElement;
        XmlElement allElement;

        for (OperationDescriptor op : ops)
        {
            // For each operation the schema gets a wrapper element named after the operation. Its
            // complexType/all holds one optional typeName+"Req" element, matching the element name
            // that processSoapRequest takes as the operation call.
            opElement =
                new XmlElement("xsd", "element");

            opElement.setAttribute("name", op.getOperationName());

            WsdlBuilder.addType(
                schema,
                opElement,
                knownTypeNames);


            complexTypeElement =
                new XmlElement("xsd", "complexType");

            opElement.addElement(complexTypeElement);

            allElement =
                new XmlElement("xsd", "all");

            complexTypeElement.addElement(allElement);


            aElement =
                new XmlElement("xsd", "element");

            // minOccurs 0 and maxOccurs 1 make the request object optional and single in the
            // schema. processSoapRequest itself rejects a call that has no child element here.
            aElement.setAttribute("name", op.getTypeName() + "Req");
            aElement.setAttribute("type", "tns:" + op.getTypeName() + "Req");
            aElement.setAttribute("minOccurs", "0");
            aElement.setAttribute("maxOccurs", "1");

            allElement.addElement(aElement);


            // Builds the named typeName+"Req" complex type from the descriptor's parameters and
            // registers it in the shared schema. The element above refers to it by this name.
            aElement =
                buildComplexType(
                    op,
                    op.getTypeName() + "Req",
                    schema,
                    knownTypeNames);

            WsdlBuilder.addType(
                schema,
                aElement,
                knownTypeNames);



            // The response side mirrors the request side: an element typeName+"Result" whose all
            // group holds one optional typeName+"Res". buildSoapEnvelope emits these same two
            // names.
            opElement =
                new XmlElement("xsd", "element");

            opElement.setAttribute("name", op.getTypeName() + "Result");

            WsdlBuilder.addType(
                schema,
                opElement,
                knownTypeNames);


            complexTypeElement =
                new XmlElement("xsd", "complexType");

            opElement.addElement(complexTypeElement);

            allElement =
                new XmlElement("xsd", "all");

            complexTypeElement.addElement(allElement);


            aElement =
                new XmlElement("xsd", "element");

            aElement.setAttribute("name", op.getTypeName() + "Res");
            aElement.setAttribute("type", "tns:" + op.getTypeName() + "Res");
            aElement.setAttribute("minOccurs", "0");
            aElement.setAttribute("maxOccurs", "1");

            allElement.addElement(aElement);

            
            // The result type is described under the name typeName+"Res". This is the same name
            // that the tns: reference in the Result wrapper points to.
            opElement =
                WsdlBuilder.buildSchemaElement(
                    op.getResultType(),
                    op.getTypeName() + "Res",
                    schema,
                    knownTypeNames);

            WsdlBuilder.addType(
                schema,
                opElement,
                knownTypeNames);
        }


        // The schema attributes are set after the loop and the schema is attached to types only
        // now. The types element itself was placed first among the definitions.
        schema.setAttribute("targetNamespace",       "http://welroren.de/ws/SecPKI/");
        schema.setAttribute("elementFormDefault", "qualified");

        types.addElement(schema);



        /** SOAP binding */

        XmlElement binding = 
            new XmlElement("wsdl", "binding");
        // The binding is linked to the port type by the name SecSignerSoapPortType and referenced
        // from the service port as SecSignerSoapBinding, so these three names must stay in step.
        binding.setAttribute("name", "SecSignerSoapBinding");
        binding.setAttribute("type", "tns:SecSignerSoapPortType");

        XmlElement soapBinding =
            new XmlElement("soapenv", "binding");
        // Document style with the standard SOAP-over-HTTP transport: each message body is the
        // wrapper element itself, not an RPC-style call wrapper.
        soapBinding.setAttribute("style", "document");
        soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
        binding.addElement(soapBinding);

        XmlElement operation;

        for (OperationDescriptor op : ops)
        {
            operation =
                new XmlElement("wsdl", "operation");
            operation.setAttribute("name", op.getOperationName());
            binding.addElement(operation);

            aElement =
                new XmlElement("soapenv", "operation");
            // The SOAPAction value is the operation name. The handler does not read it; it
            // dispatches on the local name of the element inside the SOAP body.
            aElement.setAttribute("soapAction", op.getOperationName());
            operation.addElement(aElement);

            XmlElement input =
                new XmlElement("wsdl", "input");
            operation.addElement(input);

            aElement =
                new XmlElement("soapenv", "body");
            // Literal use means the body is described directly by the schema elements, with no
            // SOAP encoding rules.
            aElement.setAttribute("use", "literal");
            input.addElement(aElement);

            XmlElement output =
                new XmlElement("wsdl", "output");
            operation.addElement(output);

            aElement =
                new XmlElement("soapenv", "body");
            aElement.setAttribute("use", "literal");
            output.addElement(aElement);
        }        

        
        /** Messages */

        XmlElement portType =
            new XmlElement("wsdl", "portType");
        // For each operation the port type names an input message typeName+"Req" and an output
        // message typeName+"Res". Both messages are created in the same loop.
        portType.setAttribute("name", "SecSignerSoapPortType");

        for (OperationDescriptor op : ops)
        {
            operation =
                new XmlElement("wsdl", "operation");
            operation.setAttribute("name", op.getOperationName());
            portType.addElement(operation);

            aElement =
                new XmlElement("wsdl", "input");
            // These tns: references must match the message names set a few lines below.
            aElement.setAttribute("message", "tns:" + op.getTypeName() + "Req");
            operation.addElement(aElement);

            aElement =
                new XmlElement("wsdl", "output");
            aElement.setAttribute("message", "tns:" + op.getTypeName() + "Res");
            operation.addElement(aElement);


            // The request message has a single part, parameters, which points at the
            // operation-name wrapper element. The response message points at the typeName+"Result"
            // element.
            XmlElement message =
                new XmlElement("wsdl", "message");
            message.setAttribute("name", op.getTypeName() + "Req");
            definitions.addElement(message);

            aElement =
                new XmlElement("wsdl", "part");
            aElement.setAttribute("element", "tns:" + op.getOperationName());
            aElement.setAttribute("name", "parameters");
            message.addElement(aElement);


            message =
                new XmlElement("wsdl", "message");
            message.setAttribute("name", op.getTypeName() + "Res");
            definitions.addElement(message);

            aElement =
                new XmlElement("wsdl", "part");
            aElement.setAttribute("element", "tns:" + op.getTypeName() + "Result");
            aElement.setAttribute("name", "parameters");
            message.addElement(aElement);
        }


      // Complete document
        
        definitions.addElement(portType);
        definitions.addElement(binding);

        // Appending in this order yields types, messages, portType, binding and service, the
        // conventional order of a WSDL document.
        definitions.addElement(service);

        StringBuffer restext =
            new StringBuffer();

        // Unlike SOAP responses, the WSDL declaration is followed by CRLF, and its encoding name
        // is written in upper case.
        restext.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\r\n");

        try {
            // A serialization failure is reported as IOException, not SignerStatusException. No
            // bytes have been written to out at this point.
            restext.append(definitions.toXmlString());
        }
        catch (ParseException px) {
            Log.error(px);
            throw new IOException("Could not encode WSDL: " + px);
        }


      // prepare reply

        byte[] soapInfo =
            restext.toString().getBytes("UTF-8");

        // The buffer is replaced so that it can assemble the HTTP header; the WSDL body is already
        // held in soapInfo.
        restext = new StringBuffer();    

    
        // HTTP/1.1 200 OK
        restext.append("HTTP/1.1 200 OK" + "\r\n");
	
        // This Server header is a fixed string, unlike the version-based one in buildHttpResponse.
        restext.append("Server: SecPKI/" + "1.1" + "\r\n");
        restext.append("Content-Type: " + "text/xml;charset=utf-8" + "\r\n");
        // soapInfo.length is the UTF-8 byte count, so a wsdlUrl with non-ASCII characters still
        // gives a correct Content-Length.
        restext.append("Content-Length: " + soapInfo.length  + "\r\n");
        restext.append("Connection: close" + "\r\n\r\n");

        byte[] soapHeader =
            restext.toString().getBytes("UTF-8");

        byte[] message =
            new byte[soapHeader.length + soapInfo.length];

        // Header and WSDL are joined and sent with a single write. This method does not flush out.
        System.arraycopy(soapHeader, 0, message, 0, soapHeader.length);
        System.arraycopy(soapInfo, 0, message, soapHeader.length, soapInfo.length);


      // send reply
        
        out.write(message);
    }


   /** Builds an XML element representing a complex type.
    *
    *  @param operation   the operation descriptor
    *  @param typeName    the name of the type, such as recorded in the definition
    *                     of this type, e.g. in <code>xsd:element name="[typeName]"</code>
    *
    *  @param schema      the <code>XmlElement</code> representing the WSDL schema definition,
    *                     the builder may add element definitions for complex element types
    *                     to this element
    *  @param knownTypeNames the list of already added element definitions
    *
    *  @return the XML element representing a complex type.
    *
    *  @throws SignerStatusException
    */
    private final XmlElement buildComplexType(
        OperationDescriptor operation,
        String      typeName,
        XmlElement  schema,
        TreeSet<String>  knownTypeNames)
        throws SignerStatusException
    {
        // The result is a named xsd:complexType with an all group, so its parameters may appear in
        // any order, each at most once.
        XmlElement result =
            new XmlElement("xsd", "complexType");
        result.setAttribute("name", typeName);

        XmlElement allElement =
            new XmlElement("xsd", "all");

        result.addElement(allElement);


        String name;


        // Parameters are described in the order of the descriptor's array. With verbose set, each
        // one logs its operation and parameter name.
        for (TypedName param : operation.getParameters()) {

            name =
                param.getName();

            if (verbose) {
                Log.debug(
                    "WSDL describing SecSigner method's "
                    + operation.getOperationName()
                    + " parameter " + name);
            }

            XmlElement aElement =
                WsdlBuilder.buildSchemaElement(
                    param.getType(),
                    name,
                    schema,
                    knownTypeNames);


            // buildSchemaElement may return something other than an xsd:element. Such a definition
            // is registered in the schema as a top-level type and referenced by name, while a
            // plain element is placed inline.
            if (!aElement.getLocalName().equals("element")) {

                WsdlBuilder.addType(
                    schema,
                    aElement,
                    knownTypeNames);

                aElement =
                    new XmlElement("xsd", "element");
                aElement.setAttribute("name", name);
                aElement.setAttribute("minOccurs", "0");
                aElement.setAttribute("maxOccurs", "1");
                // For example, a parameter named CipherCert that comes back as a non-element gives
                // an element with name CipherCert, type tns:CipherCert, minOccurs 0 and maxOccurs
                // 1. The reference uses the same name that was passed to buildSchemaElement.
                aElement.setAttribute("type", "tns:" + name);

                allElement.addElement(aElement);
            }
            else {
                allElement.addElement(aElement);
            }
        }

        return result;
    }


    /** Processes SOAP calls to the methods of SecSigner.
     *  Deserializes the input parameter object, calls a
     *  method of the SecSigner interface and
     *  serializes the output parameter object.
     *
     *  @param request  SOAP request
     *  @param encoding XML charset
     *  @param out      result SOAP message
     *  @param copyOut  copy sent data into this file; maybe null
     *  @param signer   instance of SecSigner backend (signer in acting)
     *
     *  @throws IOException on I/O errors
     *  @throws SignerStatusException on failure.
     */
    private final void processSoapRequest(
        byte[]       request,
        String       encoding,
        OutputStream out,
        File         copyOut,
        SecSigner   signer)
        throws SignerStatusException, IOException {

        byte[] result;

      // parse request

        XmlElement envelope;

        XmlElement soapBody;
        
        try {
            
            // Without a charset from the HTTP header the parser is called without one; otherwise
            // the header's charset is passed on.
            envelope = null == encoding
                           ? XmlParser.parse(request)
                           : XmlParser.parse(request, encoding);
        

            // The root is matched only by local name and without regard to case, so any prefix or
            // namespace on Envelope is accepted.
            if (!envelope.getLocalName().equalsIgnoreCase("Envelope")) {
                throw new SignerStatusException("No 'Envelope' element in XML Body.");
            }


           // get SOAP header (we have no header parameter yet)

            XmlElement soapHeader =
                envelope.getChild(null, "Header");


           // get SOAP body which contains a method call

            soapBody =
                envelope.getChild(null, "Body");

            // A missing Body is rejected. Like every parse or parameter error in this method, this
            // throws to the caller without writing any response to out.
            if (soapBody == null) {
                throw new SignerStatusException("No 'Body' element in 'Envelope'.");
            }
        }
        catch (ParseException px)
        {
            Log.error(px);
            throw new SignerStatusException("Could not parse the SOAP request: " + px.toString());
        }
        


      // get requested operation

        XmlElement operationCall;

        try {
            // The element that this call returns from the body is taken as the operation call. Its
            // local name selects the operation.
            operationCall =
                soapBody.getChild(null, null);
        }
        catch (ParseException px)
        {
            Log.error(px);
            throw new SignerStatusException("Could not get XML child node of SOAP request: " + px);
        }

        if (null == operationCall) {
            throw new SignerStatusException("No child node found in SOAP body");
        }

        // The operation name is the local name only, so the namespace prefix the client uses on
        // the call element does not matter.
        String operation =
            operationCall.getLocalName();
        
        Log.debug("Incoming SOAP request '" + operation + "'.");


      // Get the operation request element
        
        XmlElement operationReq;

        try {
            // The call element must contain the request object, whose children are the named
            // parameters read below.
            operationReq =
                operationCall.getChild(null, null);
        }
        catch (ParseException px)
        {
            Log.error(px);
            throw new SignerStatusException("Could not get XML child node of SOAP request " + operation + ": " + px);
        }

        if (null == operationReq) {
            throw new SignerStatusException("No request object found in SOAP request " + operation);
        }


      // Identify the operation

        boolean isSignReq =
            operation.equals("sign");

        // Matching is exact and case-sensitive: sign and verify are accepted, and any other name,
        // for example Sign, reaches the final else and throws.
        boolean isVerifyReq =
            operation.equals("verify");


      // Process the request
        
        SignatureRecord[] records;

        if (isSignReq)
        {
            // SignatureRecord is the only parameter that must not end up null;
            // readSignatureRecords throws if unmarshalling yields null.
            records =
                readSignatureRecords(
                    operationReq,
                    operation);

            /** CipherCert parameter object */

            XmlElement parameter;

            // Each optional parameter keeps its default, null for arrays and false for flags, when
            // its child element is absent.
            byte[][] cipherCert = null;

            try {
                parameter =
                    operationReq.getChild(null, "CipherCert");
            }
            catch (ParseException px) {
                Log.error(px);
                throw new SignerStatusException("Could not get CipherCert XML child node of SOAP request " + operation + ": " + px);
            }

            // A present but malformed element is not treated as absent. Any unmarshal failure
            // throws SignerStatusException naming the parameter and operation.
            if (null != parameter) {
                try {
                    cipherCert =
                        (byte[][]) XmlBinder.unmarshal(byte[][].class, parameter);
                }
                catch (Exception pex) {
                    Log.error(pex);
                    throw new SignerStatusException("Could not instantiate the CipherCert parameter in " + operation + ": " + pex);
                }
            }


            /** SignatureKey parameter object */

            byte[] signatureKey = null;        

            try {
                parameter =
                    operationReq.getChild(null, "SignatureKey");
            }
            catch (ParseException px) {
                Log.error(px);
                throw new SignerStatusException("Could not get SignatureKey XML child node of SOAP request " + operation + ": " + px);
            }

            if (null != parameter) {
                try {
                    signatureKey =
                        (byte[]) XmlBinder.unmarshal(byte[].class, parameter);
                }
                catch (Exception pex) {
                    Log.error(pex);
                    throw new SignerStatusException("Could not instantiate the signatureKey parameter in " + operation + ": " + pex);
                }
            }


            /** SignatureCert parameter object */

            byte[] signatureCert = null;        

            try {
                parameter =
                    operationReq.getChild(null, "SignatureCert");
            }
            catch (ParseException px) {
                Log.error(px);
                throw new SignerStatusException("Could not get SignatureCert XML child node of SOAP request " + operation + ": " + px);
            }

            if (null != parameter) {
                try {
                    signatureCert =
                        (byte[]) XmlBinder.unmarshal(byte[].class, parameter);
                }
                catch (Exception pex) {
                    Log.error(pex);
                    throw new SignerStatusException("Could not instantiate the signatureCert parameter in " + operation + ": " + pex);
                }
            }


            /** AttributeCert parameter object */

            byte[][] attributeCert = null;

            try {
                parameter =
                    operationReq.getChild(null, "AttributeCert");
            }
            catch (ParseException px) {
                Log.error(px);
                throw new SignerStatusException("Could not get AttributeCert XML child node of SOAP request " + operation + ": " + px);
            }

            if (null != parameter) {
                try {
                    attributeCert =
                        (byte[][]) XmlBinder.unmarshal(byte[][].class, parameter);
                }
                catch (Exception pex) {
                    Log.error(pex);
                    throw new SignerStatusException("Could not instantiate the attributeCert parameter in " + operation + ": " + pex);
                }
            }

            /** modal parameter */

            boolean modal = false;

            try {
                parameter =
                    operationReq.getChild(null, "Modal");
            }
            catch (ParseException px) {
                Log.error(px);
                throw new SignerStatusException("Could not get Modal XML child node of SOAP sign request " + operation + ": " + px);
            }

            if (null != parameter) {
                try {
                    // If unmarshal returns null, the cast passes and booleanValue throws
                    // NullPointerException. The catch below turns that into SignerStatusException.
                    modal =
                        ((Boolean) XmlBinder.unmarshal(Boolean.class, parameter)).booleanValue();
                }
                catch (Exception pex) {
                    Log.error(pex);
                    throw new SignerStatusException("Could not instantiate the modal parameter in " + operation + ": " + pex);
                }
            }



            /** alwaysOnTop parameter */

            boolean alwaysOnTop = false;

            try {
                parameter =
                    operationReq.getChild(null, "AlwaysOnTop");
            }
            catch (ParseException px) {
                Log.error(px);
                throw new SignerStatusException("Could not get AlwaysOnTop XML child node of SOAP sign request " + operation + ": " + px);
            }

            if (null != parameter) {
                try {
                    alwaysOnTop =
                        ((Boolean) XmlBinder.unmarshal(Boolean.class, parameter)).booleanValue();
                }
                catch (Exception pex) {
                    Log.error(pex);
                    throw new SignerStatusException("Could not instantiate the alwaysOnTop parameter in " + operation + ": " + pex);
                }
            }


           // make signing out of the request

            try {
                // From here on, failures do not propagate. Any exception from sign or from
                // building the success response is caught below and sent to the client as a SOAP
                // fault.
                signer.sign(
                    records,
                    cipherCert,
                    signatureKey,
                    signatureCert,
                    attributeCert,
                    modal,
                    alwaysOnTop
                );

                // The same array that was passed to sign is wrapped, so the response reflects
                // whatever state sign leaves in those records.
                SignResult signResult =
                    new SignResult(records);

                // Zero and a null faultstring select the normal 200 response with the marshalled
                // SignResult.
                result =
                    buildHttpResponse(
                        signOperation,
                        signResult,
                        0,
                        null
                    );
            }
            catch (Exception ex) {

                // The message includes the exception's getMessage(), so it reads null when the
                // exception has none. The fault string is therefore never null and always selects
                // the fault branch.
                String msg =
                    "SecSigner.sign() failed: " + ex.getMessage();
                
                Log.error(ex);
                Log.warn(msg);

                // -1 is the fault code for exceptions that carry no status. A SecSignerException
                // supplies its own status instead.
                int faultcode = -1;
                
                if (ex instanceof SecSignerException)
                    faultcode = ((SecSignerException) ex).getStatus();
                
                // Built outside the try, so an error while building the fault response propagates
                // from this method.
                result =
                    buildHttpResponse(
                        signOperation,
                        null,
                        faultcode,
                        msg
                    );
            }
        }      
        else if (isVerifyReq) {

            /** signatures record to verify */

            records =
                readSignatureRecords(
                    operationReq,
                    operation);

            // The verify branch reads its optional parameters with the same pattern as sign: an
            // absent element keeps the default, and a malformed one throws.
            XmlElement parameter;
        
            
            /** externSignerCerts parameter object */

            byte[][] externSignersCerts = null;

            try {
                parameter =
                    operationReq.getChild(null, "ExternSignersCertsDer");
            }
            catch (ParseException px) {
                Log.error(px);
                throw new SignerStatusException("Could not get ExternSignersCertsDer XML child node of SOAP request " + operation + ": " + px);
            }

            if (null != parameter) {
                try {
                    externSignersCerts =
                        (byte[][]) XmlBinder.unmarshal(byte[][].class, parameter);
                }
                catch (Exception pex) {
                    Log.error(pex);
                    throw new SignerStatusException("Could not instantiate the externSignersCertsDer parameter in " + operation + ": " + pex);
                }
            }


            /** allowSig parameter object */

            boolean allowSig = false;

            try {
                parameter =
                    operationReq.getChild(null, "AllowSig");
            }
            catch (ParseException px) {
                Log.error(px);
                throw new SignerStatusException("Could not get AllowSig XML child node of SOAP request " + operation + ": " + px);
            }

            if (null != parameter) {
                try {
                    allowSig =
                        ((Boolean) XmlBinder.unmarshal(Boolean.class, parameter)).booleanValue();
                }
                catch (Exception pex) {
                    Log.error(pex);
                    throw new SignerStatusException("Could not instantiate the allowSig parameter in " + operation + ": " + pex);
                }
            }



            /** offerFileOpenDlg parameter object */

            boolean offerFileOpenDlg = false;

            try {
                parameter =
                    operationReq.getChild(null, "OfferFileOpenDlg");
            }
            catch (ParseException px) {
                Log.error(px);
                throw new SignerStatusException("Could not get OfferFileOpenDlg XML child node of SOAP request " + operation + ": " + px);
            }

            if (null != parameter) {
                try {
                    offerFileOpenDlg =
                        ((Boolean) XmlBinder.unmarshal(Boolean.class, parameter)).booleanValue();
                }
                catch (Exception pex) {
                    Log.error(pex);
                    throw new SignerStatusException("Could not instantiate the offerFileOpenDlg parameter in " + operation + ": " + pex);
                }
            }


            /** ocspMandatory parameter object */

            boolean ocspMandatory = false;

            try {
                parameter =
                    operationReq.getChild(null, "OcspMandatory");
            }
            catch (ParseException px) {
                Log.error(px);
                throw new SignerStatusException("Could not get OcspMandatory XML child node of SOAP request " + operation + ": " + px);
            }

            if (null != parameter) {
                try {
                    ocspMandatory =
                        ((Boolean) XmlBinder.unmarshal(Boolean.class, parameter)).booleanValue();
                }
                catch (Exception pex) {
                    Log.error(pex);
                    throw new SignerStatusException("Could not instantiate the ocspMandatory parameter in " + operation + ": " + pex);
                }
            }

          // make the verification

            boolean requireCompleteChain = false;

            try {
                
                // requireCompleteChain is fixed to false and is not a SOAP parameter, so clients
                // cannot set it.
                SecSignerVerifyResult res =
                    signer.verify(
                        records,
                        externSignersCerts,
                        allowSig,
                        offerFileOpenDlg,
                        ocspMandatory,
                        requireCompleteChain
                    );

                // Only the status of the backend result is sent back, together with the records
                // array passed to verify.
                VerifyResult verifyResult =
                    new VerifyResult(res.getStatus(), records);

                result =
                    buildHttpResponse(
                        verifyOperation,
                        verifyResult,
                        0,
                        null
                    );        
            }
            catch (Exception ex) {

                String msg =
                    "SecSigner.verify() failed: " + ex.getMessage();
                
                Log.error(ex);
                Log.warn(msg);

                int faultcode = -1;
                
                if (ex instanceof SecSignerException)
                    faultcode = ((SecSignerException) ex).getStatus();
                
                // Mirrors the sign fault path, with the verify descriptor and message text.
                result =
                    buildHttpResponse(
                        verifyOperation,
                        null,
                        faultcode,
                        msg
                    );
            }
        }
        else
            throw new SignerStatusException("Unknown SOAP request: " + operation);



      // write raw HTTP header+body into debug file (if existing)

        if (null != copyOut) {
            // A failed debug write is only logged and does not stop the response below from being
            // sent.
            try {
                FileAndUrlIo.writeFile(copyOut, result);
            }
            catch (Exception ix) {
                Log.warn("Could not write SOAP response to debug directory: " + ix.getMessage());
            }
        }
        

      // write the HTTP response to the client

        out.write(result);
        // This method flushes after its single write.
        out.flush();
    }


   /** Returns an array of <code>SignatureRecord</code>s read from
    * <code>operationReq</code>.
    *
    *  @param operationReq the node of an XML document to be searched for instances of
    *                     <code>SignatureRecord</code>
    *  @param operation the name of the operation for which an array of <code>SignatureRecord</code>s should be read
    *
    *  @return the array of <code>SignatureRecord</code>s read.
    *
    * @throws SignerStatusException
    *
    */
    private final SignatureRecord[] readSignatureRecords(
        XmlElement  operationReq,
        String      operation)
        throws SignerStatusException
    {

        // Shared by both operations. It looks up the SignatureRecord child of the request object
        // and unmarshals it into an array.
        XmlElement  signatureRecordParameter;
        
        try {
            // When the element is absent, the null reference goes straight to unmarshal. Either
            // its exception or a null result ends in SignerStatusException.
            signatureRecordParameter =
                operationReq.getChild(null, "SignatureRecord");
        }
        catch (ParseException px) {
            Log.error(px);
            throw new SignerStatusException("Could not get SignatureRecord XML child node of SOAP request " + operation + ": " + px);
        }

        SignatureRecord[] records;
        
        try {
            records =
                (SignatureRecord[]) XmlBinder.unmarshal(SignatureRecord[].class, signatureRecordParameter);
        }
        catch (Exception pex) {
            Log.error(pex);
            throw new SignerStatusException("Could not instantiate the SignatureRecord parameter of SOAP request " + operation + ": " + pex);
        }

        // Callers can rely on a non-null array. The array is not checked for emptiness, so an
        // empty one is passed to the backend as is.
        if (null == records) {
            throw new SignerStatusException("Null instance created of the SignatureRecord parameter of SOAP request " + operation);
        }

        return records;
    }
}
