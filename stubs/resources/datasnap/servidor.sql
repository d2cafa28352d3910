-- Schema and seed of the DataSnap server replacement (stubs/java/datasnap/ServidorDataSnap.java).
-- Stands in for the replication server's database; one H2 in-memory database per server start.
create table usuario (id identity primary key, login varchar(60) not null, senha varchar(60) not null,
  cliente_id int not null, receber_imagens char(1) default 'N');
create table erro_replicacao (id identity primary key, usuario varchar(120), mensagem varchar(4000),
  data_hora timestamp default current_timestamp);
create table empresa (id identity primary key, fantasia varchar(100));
create table produto (id identity primary key, descricao varchar(100), preco decimal(15,2),
  codigo_integracao varchar(40));
create table cadastro (id identity primary key, razao_social varchar(100), fantasia varchar(100),
  cnpj_cpf varchar(20), inscricao_rg varchar(20), e_mail varchar(100), codigo_integracao varchar(40));
create table cadastro_endereco (id identity primary key, fk_cadastro int references cadastro(id),
  logradouro varchar(100), codigo_integracao varchar(40));
create sequence nro_pedido_seq start with 1001;
create table pedido (id identity primary key, nro_pedido int, fk_empresa int references empresa(id),
  fk_cadastro int references cadastro(id), valor_total decimal(15,2), codigo_integracao varchar(40));
create table pedido_item (id identity primary key, fk_pedido int references pedido(id),
  fk_produto int references produto(id), quantidade decimal(15,3), valor_unitario decimal(15,2),
  valor_total decimal(15,2), codigo_integracao varchar(40));
create table produto_lista (id identity primary key, fk_empresa int references empresa(id), tipo int,
  descricao varchar(100), codigo_integracao varchar(40));
create table produto_lista_item (id identity primary key,
  fk_produto_lista int references produto_lista(id), fk_produto int references produto(id),
  quantidade decimal(15,3), codigo_integracao varchar(40));
create table balanco (id identity primary key, fk_empresa int references empresa(id), status char(1));
create table balanco_item (id identity primary key, fk_balanco int references balanco(id),
  fk_produto int references produto(id), quantidade decimal(15,3));
create table compra (id identity primary key, fk_empresa int references empresa(id),
  fk_produto_lista int, status char(1));
create table compra_item (id identity primary key, fk_compra int references compra(id),
  fk_produto int references produto(id), quantidade decimal(15,3));
create table caixa (id identity primary key, fk_empresa int references empresa(id),
  fk_fechamento_usuario int);
create table caixa_item (id identity primary key, fk_caixa int references caixa(id),
  historico varchar(100), valor decimal(15,2), codigo_integracao varchar(40));

insert into usuario (login, senha, cliente_id) values ('vendedor', 'senha123', 1);
insert into empresa (fantasia) values ('Loja Centro'), ('Loja Norte');
insert into produto (descricao, preco) values ('Arroz 5kg', 25.90), ('Feijao 1kg', 8.50), ('Cafe 500g', 17.00);
insert into cadastro (razao_social, fantasia, cnpj_cpf, e_mail)
  values ('Mercado Bom Preco Ltda', 'Bom Preco', '12.345.678/0001-95', 'compras@bompreco.example');
insert into cadastro_endereco (fk_cadastro, logradouro) values (1, 'Rua das Flores, 10');
insert into balanco (fk_empresa, status) values (1, 'A');
insert into caixa (fk_empresa, fk_fechamento_usuario) values (1, null), (1, 1);
