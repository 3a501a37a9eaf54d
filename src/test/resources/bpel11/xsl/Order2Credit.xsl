<?xml version="1.0" encoding="UTF-8"?>
<?oracle-xsl-mapper
  <!-- the mapper's source and target -->
  <mapSources>
    <source type="WSDL">
      <schema location="../OrderProcess.wsdl"/>
      <rootElement name="Order" namespace="http://example.com/order"/>
    </source>
  </mapSources>
  <mapTargets>
    <target type="XSD">
      <schema location="../xsd/Credit.xsd"/>
      <rootElement name="CreditRequest" namespace="http://example.com/credit"/>
    </target>
  </mapTargets>
?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="base.xsl"/>
  <xsl:include href="common.xsl"/>
  <xsl:template match="/">
    <xsl:call-template name="copy"/>
  </xsl:template>
</xsl:stylesheet>
