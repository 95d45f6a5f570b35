<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes"/>
  <xsl:template match="/library">
    <authors>
      <xsl:for-each-group select="book" group-by="author">
        <xsl:sort select="current-grouping-key()"/>
        <author name="{current-grouping-key()}" books="{count(current-group())}"
                total="{format-number(sum(current-group()/price), '0.00')}"/>
      </xsl:for-each-group>
    </authors>
  </xsl:template>
</xsl:stylesheet>
