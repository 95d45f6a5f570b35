declare variable $v external;
if ($v = "x") then error(QName("urn:x", "oops"), "boom") else <ok/>
